/*
 * Static helpers shared across screens, grouped into views, navigation, system queries, files,
 * images, numbers, dates and string checks. They keep no state beyond constants. The number, date
 * and file readers return 0, null or "" instead of throwing, and several methods just forward to
 * another one, such as showMessage, toInt, parseDouble and isElevenDigitPhone.
 */
package com.qh.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 通用工具方法
 */
public class CommonUtils {
    private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
    /**
     * Tag on the placeholder built by setNullDataVisible, so a later call can find and remove it.
     */
    private static final String NULL_DATA_TAG = "nullData";
    /**
     * Request code passed to the activity's permission result callback after
     * requestStoragePermission.
     */
    private static final int REQUEST_STORAGE = 1;

    // ---------------- 界面 ----------------

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** 按全部行的高度设置ListView高度（放在ScrollView中时） */
    public static void fitListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Each item is measured at most as wide as the list and with unbounded height, so it
        // reports its natural height.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows; for example, 3 rows of 100px with a 2px
        // divider give 304px. The list needs a non-zero width from an earlier layout for items to
        // measure as they will show.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** 参数顺序：左、右、上、下（像素） */
    public static void setViewMargins(View view, int left, int right, int top, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // setMargins takes left, top, right, bottom, so the arguments are reordered here; the
        // view's layout params must be MarginLayoutParams or the cast throws.
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /** 在容器中显示或移除“无数据”提示（图片 + 文字） */
    public static void setNullDataVisible(Context context, boolean show, ViewGroup parent, int imgRes, String msg) {
        // Any earlier placeholder is removed first, so repeated calls never stack two of them;
        // with show false the call only removes.
        View old = parent.findViewWithTag(NULL_DATA_TAG);
        if (old != null) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
        if (!show) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setTag(NULL_DATA_TAG);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // An imgRes of 0 means a text-only placeholder.
        if (imgRes != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(imgRes);
            layout.addView(image);
        }
        TextView text = new TextView(context);
        text.setText(msg);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dpToPx(context, 10), 0, 0);
        layout.addView(text);
        parent.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 设置状态栏颜色
     * @param dark 状态栏背景为深色（用浅色图标）
     * @param layoutFullScreen 布局延伸到状态栏下方
     */
    public static void setStatusBarColor(Activity activity, int color, boolean dark, boolean layoutFullScreen) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // These flags replace the decor view's whole system UI visibility, so any flags set
        // elsewhere are cleared.
        int flags = layoutFullScreen ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0;
        // A light background needs dark icons, which the light status bar flag provides only from
        // API 23.
        if (!dark && Build.VERSION.SDK_INT >= 23) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    public static int dpToPx(Context context, double dp) {
        // Adds 0.5 before truncating so the result rounds; for example, 10dp at density 2.75 is
        // 27.5, which gives 28px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 0 when the platform defines no such dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // ---------------- 跳转 ----------------

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    public static void startActivityWithExtras(Context context, Class<?> cls, BasicNameValuePair... extras) {
        context.startActivity(buildIntent(context, cls, extras));
    }

    public static void startActivityForResultWithExtras(Activity activity, Class<?> cls, int requestCode, BasicNameValuePair... extras) {
        activity.startActivityForResult(buildIntent(activity, cls, extras), requestCode);
    }

    private static Intent buildIntent(Context context, Class<?> cls, BasicNameValuePair[] extras) {
        Intent intent = new Intent(context, cls);
        // Each pair becomes a String extra; a repeated name keeps its last value, and with no
        // pairs the intent has no extras.
        for (BasicNameValuePair pair : extras) {
            intent.putExtra(pair.getName(), pair.getValue());
        }
        return intent;
    }

    // ---------------- 系统 ----------------

    public static void requestStoragePermission(Activity activity) {
        // Only the write permission is checked, but read and write are requested together.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    /** 本应用进程不在前台 */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Any importance other than foreground, including merely visible, counts as
                    // background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // Also reports background when the process list is null or does not contain this package.
        return true;
    }

    /** 任务栈中有本应用的界面 */
    public static boolean isAppRunningInTasks(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 recent tasks and matches on the package of each task's root activity.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.baseActivity != null && task.baseActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 读取AndroidManifest中application的meta-data */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            if (data != null && data.get(key) != null) {
                // Any value type is turned into text, so an integer meta-data value comes back as
                // its digits; a missing key or a failed lookup gives "".
                return String.valueOf(data.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceMacAddress(Context context) {
        // Returns the same value as getDeviceSerial.
        return getDeviceSerial(context);
    }

    /** 设备标识（ANDROID_ID） */
    public static String getDeviceSerial(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // ---------------- 文件 ----------------

    /** 读取外部存储根目录下的文件，失败时返回空串 */
    public static String readExternalFile(String fileName) {
        try {
            return readStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), fileName)));
        } catch (Exception e) {
            // Any failure, including a missing file or no storage access, gives "", which callers
            // cannot tell apart from an empty file.
            return "";
        }
    }

    public static void writeInternalFile(Context context, String fileName, String data) {
        try {
            // MODE_PRIVATE replaces any existing content of the file; failures are only logged.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读取应用私有文件，不存在时返回空串 */
    public static String readInternalFile(Context context, String fileName) {
        try {
            return readStream(context.openFileInput(fileName));
        } catch (Exception e) {
            return "";
        }
    }

    private static String readStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4 KB chunks until no more bytes come, then decodes the whole buffer as UTF-8 at
        // once, so multi-byte characters split across chunks stay intact.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    // ---------------- 图片 ----------------

    /**
     * 读取图片：按采样缩小到长边不超过maxSize，再按quality压缩为JPEG
     * @return 无法解码时返回null
     */
    public static Bitmap loadSampledBitmap(String path, int quality, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until the long side fits. For example, 4000x3000 with maxSize 1000
        // checks 4000, then 2000, then 1000 and decodes at 1/4, giving 1000x750. If the bounds
        // pass fails, the width is -1 and the sample stays 1.
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Rescales only when the decoded long side is still above maxSize; the 1000x750 example
        // gives a scale of 1 and is kept as it is.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes to JPEG and decodes again, so the returned bitmap carries the chosen quality's
        // compression; both intermediate bitmaps are recycled and the caller gets a new one.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always encodes at JPEG quality 100, and NO_WRAP keeps the Base64 text on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // ---------------- 数字 ----------------

    public static int toIntOrZero(String value) {
        try {
            // Surrounding spaces are trimmed; null, empty or fractional text such as "12.5" gives
            // 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int toInt(String value) {
        return toIntOrZero(value);
    }

    public static double toDoubleOrZero(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double parseDouble(String value) {
        return toDoubleOrZero(value);
    }

    public static float toFloatOrZero(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** 四舍五入到两位小数 */
    public static double formatDoubleTwoDecimals(String value) {
        try {
            // The BigDecimal is built from the string, so "2.345" rounds half up to exactly 2.35;
            // text that does not parse gives 0.
            return new BigDecimal(value.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 最多两位小数，去掉末尾的0，如 8.50 -> "8.5"，8.0 -> "8" */
    public static String formatDoubleTrimZeros(double value) {
        // valueOf goes through the double's shortest decimal form, and toPlainString avoids
        // exponent output, so 100.0 gives "100" rather than "1E+2".
        return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ---------------- 日期 ----------------

    /** Unix秒 -> yyyy/MM/dd HH:mm:ss */
    public static String formatTimestamp(long seconds) {
        // Seconds are converted to milliseconds and shown in the device's default time zone.
        return new SimpleDateFormat(DATE_PATTERN, Locale.CHINA).format(new Date(seconds * 1000));
    }

    /** 解析失败时返回null */
    public static Date parseDate(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 与当前时间的差，格式 X天X小时X分X秒
     * @param countdown true:从现在到time的倒计时；false:从time到现在已过的时间
     */
    public static String formatTimeDifference(boolean countdown, String time) {
        Date date = parseDate(time, DATE_PATTERN);
        // Text that does not parse gives zero, and a negative difference, such as a countdown
        // already past, is clamped to zero.
        long diff = date == null ? 0 : (countdown ? date.getTime() - System.currentTimeMillis() : System.currentTimeMillis() - date.getTime());
        long seconds = Math.max(0, diff / 1000);
        // Example: 90061 seconds gives 1天1小时1分1秒, that is 1 day, then 3661 s left giving 1 hour,
        // then 61 s giving 1 minute and 1 second.
        return String.format(Locale.CHINA, "%d天%d小时%d分%d秒", seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /** yyyy/MM/dd HH:mm:ss -> yyyy/MM/dd */
    public static String toDateOnlyString(String time) {
        int space = time.indexOf(' ');
        // A time with no space, or one starting with a space, is returned unchanged.
        return space > 0 ? time.substring(0, space) : time;
    }

    /** 从现在到time的天数（不足一天计为0） */
    public static int getDaysUntil(String time) {
        Date date = parseDate(time, DATE_PATTERN);
        // Integer division truncates toward zero: 36 hours ahead gives 1, a time less than a day
        // past gives 0, and older times go negative.
        return date == null ? 0 : (int) ((date.getTime() - System.currentTimeMillis()) / 86400000L);
    }

    // ---------------- 字符串与校验 ----------------

    /** 32位小写十六进制MD5 */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps each byte non-negative, so it always prints as two hex
                // digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Wraps the checked exceptions; every Java platform is required to support both MD5
            // and UTF-8.
            throw new RuntimeException(e);
        }
    }

    public static String reverseString(String value) {
        return new StringBuilder(value).reverse().toString();
    }

    /** 138****1234 */
    public static String maskPhoneNumber(String phone) {
        if (phone == null || phone.length() < 11) {
            // Null and strings under 11 characters come back as they are; longer strings keep only
            // their first 3 and last 4 characters, so 13 characters lose the middle 6.
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** 全角字符转半角 */
    public static String convertFullWidthToHalf(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                // Full-width forms U+FF01 to U+FF5E sit 0xFEE0 above ASCII 0x21 to 0x7E; for
                // example, U+FF21 becomes 'A' (0x41).
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }

    /** 1开头的11位手机号 */
    public static boolean isMobilePhone(String value) {
        // matches needs the whole string to fit, so it accepts exactly eleven digits starting with
        // 1 and nothing else.
        return value != null && value.matches("1\\d{10}");
    }

    public static boolean isElevenDigitPhone(String value) {
        return isMobilePhone(value);
    }

    public static boolean isEmailFormat(String value) {
        return value != null && value.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isDigitsOfLength(String value, int length) {
        // The length is inserted into the pattern, so a length of 6 gives \d{6}.
        return value != null && value.matches("\\d{" + length + "}");
    }

    /** 同时含有字母和数字 */
    public static boolean isAlphanumericMix(String value) {
        // Uses two separate scans, and only ASCII letters count as letters.
        return value != null && value.matches(".*[A-Za-z].*") && value.matches(".*\\d.*");
    }

    public static boolean containsCjkChars(String value) {
        // (?s) lets . cross line breaks, so a CJK character after a newline still matches; the
        // range checked is U+4E00 to U+9FA5.
        return value != null && value.matches("(?s).*[\\u4e00-\\u9fa5].*");
    }
}
