/*
 * Lets the user pick a daily time window for message notifications, with a switch that forces the
 * whole-day range. The starting strings come from the intent. updateBeginTime and updateEndTime
 * turn them into hour and minute fields. Each picker choice, and each time the switch is turned
 * on, runs savePushTime, which uploads the window and stores it in the "data" preferences.
 * pushEnabled, beginTimeStr and endTimeStr hold the last accepted state: a successful upload
 * replaces them with what is on screen, and a failed one puts the screen back to them.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.braberia.cloud.RongEventHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushTimeActivity extends MyActivity {

    /**
     * Switch state as of the last successful upload; onFailure restores switchIcon from it and
     * derives the row enablement and colors from it.
     */
    private boolean pushEnabled = false;
    /**
     * Parsed hour and minute of each end of the window. They preselect the pickers and are the
     * values written to preferences; 0:00 and 23:59 are also the fallbacks when a label cannot be
     * split into two parts.
     */
    private int beginHour = 0, beginMinute = 0, endHour = 23, endMinute = 59;
    /**
     * Last accepted label texts, put back onto the labels when an upload fails.
     */
    private String beginTimeStr, endTimeStr;
    private ImageView switchIcon = null;
    private RelativeLayout beginLayout = null;
    private TextView beginText = null;
    private RelativeLayout endLayout = null;
    private TextView endText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_time);
        showBackTitle("消息通知时间段");

        switchIcon = (ImageView)findViewById(R.id.ivPushSwitch);
        beginLayout = (RelativeLayout)findViewById(R.id.layBeginTime);
        beginText = (TextView)findViewById(R.id.tvBeginTime);
        endLayout = (RelativeLayout)findViewById(R.id.layEndTime);
        endText = (TextView)findViewById(R.id.tvEndTime);

        Intent intent = getIntent();
        beginTimeStr = intent.getStringExtra("beginTime");
        endTimeStr = intent.getStringExtra("endTime");

        // The switch starts on only when the incoming pair equals the two whole-day strings,
        // ignoring case. The rows are then disabled so the window cannot be edited while it is on.
        // Otherwise the rows keep whatever enabled state and color the layout gives them.
        if (beginTimeStr.equalsIgnoreCase(getString(R.string.SetPush_Time0)) && endTimeStr.equalsIgnoreCase(getString(R.string.SetPush_Time24))) {
            pushEnabled = true;
            switchIcon.setSelected(true);
            beginLayout.setEnabled(false);
            endLayout.setEnabled(false);
            beginText.setTextColor(getResources().getColor(R.color.colorTextMain));
            endText.setTextColor(getResources().getColor(R.color.colorTextMain));
        }
        else {
            pushEnabled = false;
        }
        beginText.setText(beginTimeStr);
        endText.setText(endTimeStr);


        // Parses the displayed texts into the hour and minute fields before any picker opens, so
        // the dialogs start at the current values, and rewrites the labels zero-padded.
        updateBeginTime();
        updateEndTime();

        findViewById(R.id.layBeginTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a 24-hour picker preset to beginHour:beginMinute. The choice is written to
                // the label first because updateBeginTime reads it back from there before
                // savePushTime sends it.
                new TimePickerDialog(PushTimeActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    @SuppressLint("DefaultLocale")
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        beginText.setText(String.format("%02d:%02d", hourOfDay, minute));
                        updateBeginTime();
                        savePushTime();
                    }
                }, beginHour, beginMinute, true).show();
            }
        });
        findViewById(R.id.layEndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start picker, for the end of the window.
                new TimePickerDialog(PushTimeActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    @SuppressLint("DefaultLocale")
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endText.setText(String.format("%02d:%02d", hourOfDay, minute));
                        updateEndTime();
                        savePushTime();
                    }
                }, endHour, endMinute, true).show();
            }
        });
        findViewById(R.id.layPushSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch on forces the whole-day window and saves at once. Turning it
                // off only re-enables the two rows; nothing is saved until a time is picked.
                switchIcon.setSelected(!switchIcon.isSelected());
                if (switchIcon.isSelected()) {
                    beginText.setText(getString(R.string.SetPush_Time0));
                    endText.setText(getString(R.string.SetPush_Time24));
                    beginLayout.setEnabled(false);
                    endLayout.setEnabled(false);
                    beginText.setTextColor(getResources().getColor(R.color.colorTextMain));
                    endText.setTextColor(getResources().getColor(R.color.colorTextMain));

                    updateBeginTime();
                    updateEndTime();
                    savePushTime();
                }
                else {
                    beginLayout.setEnabled(true);
                    endLayout.setEnabled(true);
                    beginText.setTextColor(getResources().getColor(R.color.color33));
                    endText.setTextColor(getResources().getColor(R.color.color33));
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void updateBeginTime() {
        // Reads the label, not the fields, so callers must set the label first; beginTimeStr is
        // replaced here as well. For "7:5" the split gives two parts, so the hour is 7, the minute
        // is 5 and the label becomes "07:05". Text without exactly one colon falls back to 00:00.
        String begStr = beginText.getText().toString();
        beginTimeStr = begStr;
        String[] bArray = begStr.split(":");
        if (bArray.length == 2) {
            beginHour = CommonUtils.toIntOrZero(bArray[0]);
            beginMinute = CommonUtils.toIntOrZero(bArray[1]);
        }
        else {
            beginHour = 0;
            beginMinute = 0;
        }
        beginText.setText(String.format("%02d:%02d", beginHour,beginMinute));
    }

    @SuppressLint("DefaultLocale")
    private void updateEndTime() {
        // Mirrors updateBeginTime, except that a label that does not split into two parts falls
        // back to 23:59.
        String endStr = endText.getText().toString();
        endTimeStr = endStr;
        String[] eArray = endStr.split(":");
        if (eArray.length == 2) {
            endHour = CommonUtils.toIntOrZero(eArray[0]);
            endMinute = CommonUtils.toIntOrZero(eArray[1]);
        }
        else {
            endHour = 23;
            endMinute = 59;
        }
        endText.setText(String.format("%02d:%02d", endHour,endMinute));
    }

    /**
     * Sends the displayed window with an empty switchList to "setPushSwitch". The callbacks either
     * accept the screen as the new baseline or roll it back.
     */
    private void uploadPushSwitch() {
        HandlerThread HThread = new HandlerThread(this, true);
        HThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                pushEnabled = switchIcon.isSelected();
                beginTimeStr = beginText.getText().toString();
                endTimeStr = endText.getText().toString();
            }

            @Override
            public void onFailure(int status, int errorCode, String message) {
                // An empty message gives no toast, but the rollback runs either way. It restores
                // the switch, both labels, which rows are enabled and their colors from the
                // baseline fields.
                if (message.length() > 0) Toast.makeText(PushTimeActivity.this, message, Toast.LENGTH_SHORT).show();
                /*还原最初设定的选项*/
                switchIcon.setSelected(pushEnabled);
                beginText.setText(beginTimeStr);
                endText.setText(endTimeStr);
                beginLayout.setEnabled(!pushEnabled);
                endLayout.setEnabled(!pushEnabled);
                int color = getResources().getColor(pushEnabled ? R.color.colorTextMain : R.color.color33);
                beginText.setTextColor(color);
                endText.setTextColor(color);
            }
        });
        JSONObject params = new JSONObject();
        try {
            params.put("userKey", Constants.userToken);
            params.put("switchList", new JSONArray());
            params.put("timeBegin", beginText.getText());
            params.put("timeEnd", endText.getText());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        HThread.request(true, "setPushSwitch", params.toString());
    }

    private void savePushTime() {
        // Only starts the upload. Neither callback touches the preferences, so the values below
        // are stored and the quiet hours refreshed even when the upload later fails.
        uploadPushSwitch();

        /*保存系统推送时间*/
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores the parsed int fields, not the label strings, under four keys; apply writes them
        // in the background.
        editor.putInt("tmPushBeginHour", beginHour);
        editor.putInt("tmPushBeginMin", beginMinute);
        editor.putInt("tmPushEndHour", endHour);
        editor.putInt("tmPushEndMin", endMinute);
        editor.apply();

        // update QuietHours
        RongEventHandler.getInstance().updateQuietHours();
    }
}
