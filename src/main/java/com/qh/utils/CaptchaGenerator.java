/*
 * Draws a random code of digits and lowercase letters onto a 120x84 bitmap, giving each character
 * its own color, boldness and skew, then adds three random noise lines and keeps the code for
 * checking. createBitmap generates the code and calls advanceCursor before drawing each character,
 * which moves the shared cursor fields charX and charY. getInstance hands out one shared
 * generator, so getCode returns the code of whichever createBitmap ran last, and it returns null
 * before the first drawing.
 */
package com.qh.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class CaptchaGenerator {

    private static final int DEFAULT_WIDTH = 120;
    private static final int DEFAULT_HEIGHT = 84;
    private static final int DEFAULT_CHAR_STEP_MIN = 1;// 生成验证码图片中字符坐标x轴最小增加量
    private static final int DEFAULT_CHAR_STEP_RANGE = 2;// 生成验证码图片中字符坐标x轴最大增加量
    private static final int DEFAULT_CHAR_Y_BASE = 50;// 生成验证码图片中字符坐标y轴基数
    private static final int DEFAULT_CHAR_Y_RANGE = 20;// 生成验证码图片中字符坐标y轴范围
    private static final int DEFAULT_CODE_LENGTH = 4;// 生成验证码字符长度
    private static final int DEFAULT_NOISE_LINE_COUNT = 3;// 生成验证码干扰线条数
    private static final int DEFAULT_FONT_SIZE = 40;// 生成验证码字符大小
    
    // 去除易混淆字符i与o
    private static final char[] CHARS = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
            'm', 'n', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    
    private static final int[] COLORS = { Color.rgb(230, 251,
            236) };
    
    private Random random = new Random();
    // 验证码图片宽度
    private int width = DEFAULT_WIDTH;
    // 验证码图片高度
    private int height = DEFAULT_HEIGHT;
    // 生成验证码图片中字符坐标X轴最小增加量
    private int charStepMin = DEFAULT_CHAR_STEP_MIN;
    // 生成验证码图片中字符坐标X轴最大增加量
    private int charStepRange = DEFAULT_CHAR_STEP_RANGE;
    // 生成验证码图片中字符坐标Y轴基数
    private int charYBase = DEFAULT_CHAR_Y_BASE;
    // 生成验证码图片中字符坐标Y轴范围
    private int charYRange = DEFAULT_CHAR_Y_RANGE;
    // 记录验证码字符起始横坐标
    private int charX;
    // 记录验证码字符纵坐标
    private int charY;
    // 生成验证码字符长度
    private int codeLength = DEFAULT_CODE_LENGTH;
    // 生成验证码干扰线条数
    private int noiseLineCount = DEFAULT_NOISE_LINE_COUNT;
    // 记录生成的验证码字符
    private String code;
    // 生成验证码字符大小
    private int fontSize = DEFAULT_FONT_SIZE;

    private static CaptchaGenerator instance;

    public static CaptchaGenerator getInstance() {
        if (instance == null) {
            instance = new CaptchaGenerator();
        }
        return instance;
    }

    public Bitmap createBitmap() {
        // charX accumulates across characters, so it must start at zero for each image.
        charX = 0;
        // 生成验证码文字
        code = generateCode();
        // 生成图片
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // COLORS holds a single entry, so the background is always that one color.
        canvas.drawColor(COLORS[random.nextInt(COLORS.length)]);
        int x = 5;
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        for (int i = 0; i < code.length(); i++) {
            setRandomStyle(paint);
            advanceCursor();
            // charX is both added to the draw position and folded into x, so gaps widen along the
            // code. For example, steps of 1 then 2 give charX values of 1 then 3, which puts the
            // first glyph at 6 and the second at 5+1+w1+3, where w1 is the first glyph's measured
            // width.
            canvas.drawText("" + code.charAt(i), x + charX, charY, paint);
            x += charX + paint.measureText("" + code.charAt(i));
        }
        for (int i = 0; i < noiseLineCount; i++) {
            drawNoiseLine(canvas, paint);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private String generateCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codeLength; i++) {
            // Characters are picked independently, so repeats are allowed; with 34 symbols, a
            // 4-character code has 34^4 = 1,336,336 possibilities.
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        return sb.toString();
    }

    private void drawNoiseLine(Canvas canvas, Paint paint) {
        int color = randomColor();
        int x1 = random.nextInt(width);
        int y1 = random.nextInt(height);
        int x2 = random.nextInt(width);
        int y2 = random.nextInt(height);
        paint.setStrokeWidth(1);
        paint.setColor(color);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private int randomColor() {
        return randomColor(1);
    }

    private int randomColor(int rate) {
        // Integer division by rate scales each channel down; rate 1, the only value passed, keeps
        // the full 0–255 range.
        int red = random.nextInt(256) / rate;
        int green = random.nextInt(256) / rate;
        int blue = random.nextInt(256) / rate;
        return Color.rgb(red, green, blue);
    }

    private void setRandomStyle(Paint paint) {
        paint.setColor(randomColor());
        paint.setFakeBoldText(random.nextBoolean());  //true为粗体，false为非粗体
        // nextInt(5)/4 is integer division, so it is 1 only when nextInt returns 4 and 0
        // otherwise. After the random sign and the division by 3, the skew is 0 four times in five
        // and ±1/3 otherwise.
        float skewX = random.nextInt(5) / 4;
        skewX = random.nextBoolean() ? skewX : -skewX;
        paint.setTextSkewX(skewX / 3);  //float类型参数，负数表右倾，正数表左倾
    }

    private void advanceCursor() {
        // nextInt(2) yields 0 or 1, so charX grows by 1 or 2 per character, and the baseline charY
        // falls between 50 and 69 in the 84-pixel-high image.
        charX += charStepMin + random.nextInt(charStepRange);
        charY = charYBase + random.nextInt(charYRange);
    }

}
