/*
 * Hosts a barcode scanner view driven by ZXing's CaptureManager, used as the capture screen for
 * IntentIntegrator scans. onCreate builds the manager from the launching intent and starts
 * decoding. The pause, resume, destroy and save-state callbacks forward to the manager so the
 * camera and scan state follow the activity lifecycle. The back button closes the screen without a
 * result.
 */
package com.qh.yyw;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.qh.widget.MyActivity;

public class ScanActivity extends MyActivity {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        ImageButton btnBack = (ImageButton) findViewById(R.id.btnScanBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.dbv);

        captureManager = new CaptureManager(this, barcodeView);
        // Must run before decode so the scan options set by the caller, such as orientation lock
        // and prompt, are applied.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume fall through to the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) ||super.onKeyDown(keyCode, event);
    }

}
