/*
 * Encodes a string as a 400x400-pixel QR code bitmap with ZXing. A WriterException is printed and
 * yields null, as does an IllegalArgumentException, which ZXing raises for empty contents, so
 * callers must handle a null bitmap.
 */
package com.qh.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class QrCodeGenerator {

    public static Bitmap createQrCode(String rtnString) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Bitmap bitmap=null;
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(rtnString, BarcodeFormat.QR_CODE, 400, 400);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
             bitmap = barcodeEncoder.createBitmap(bitMatrix);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e){
            //ignore
            return null;
        }
        return bitmap;
    }
}
