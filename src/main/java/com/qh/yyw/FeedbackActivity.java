/*
 * Collects a feedback message with optional images and sends it to the server as a setUserComment
 * request. Image picking and upload come from UploadImageActivity: initUpload prepares them, and
 * getImages returns the picked images, whose "imgServer" values go into the request. A text
 * watcher keeps a character counter against 500 up to date. Submitting checks the text, builds the
 * JSON body and sends it through HandlerThread, closing the screen on success.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.CrashHandler;
import com.qh.utils.HandlerThread;
import com.qh.yyw.util.UploadImageActivity;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends UploadImageActivity {
    private EditText contentEdit;
    private TextView countText;
    private CheckBox companyCheck;
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);

        showBackTitle(getString(R.string.Title_Feedback));

        this.initUpload(null, null);

        contentEdit = (EditText) findViewById(R.id.et_content);
        countText = (TextView) findViewById(R.id.tvInputNumsHint);
        companyCheck = (CheckBox) findViewById(R.id.chkSelCompany);
        contentEdit.addTextChangedListener(new TextWatcher() {
            private CharSequence text;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the latest text so afterTextChanged can show its length; 12 characters
                // show "12/500".
                this.text = charSequence;
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable editable) {
                countText.setText(String.format("%d/500", text.length()));
            }
        });
        findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        super.onCreate(savedInstanceState);
    }

    void submitFeedback() {
        final HandlerThread thread = new HandlerThread(this);
        // The callback is set before the empty check, so an empty message creates the helper but
        // never sends it.
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                CommonUtils.showToast(FeedbackActivity.this, "提交反馈成功");
                finish();
            }

            @Override
            public void onFailure(int status_code, int internal_code, String desc) {
                // An empty failure description gives no toast.
                if (desc.length() > 0)
                    CommonUtils.showToast(FeedbackActivity.this, desc);
            }
        });

        // Text made only of whitespace counts as empty.
        if (contentEdit.getText().toString().trim().length() == 0) {
            CommonUtils.showToast(this, this.getString(R.string.Feedback_ErrHint));
            return;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("type", "功能需求");
            // contact is the logged-in user name held in Constants.
            param.put("contact", Constants.userName);
            // The trimmed content is URL-encoded as UTF-8 before it goes into the JSON, so the
            // server receives it percent-encoded.
            param.put("content", URLEncoder.encode(contentEdit.getText().toString().trim(), "UTF-8"));
            // When the box is checked, crash logs from CrashHandler are sent in the error field.
            if (companyCheck.isChecked())
                param.put("error", CrashHandler.getInstance().readCrashLogs());
            List<Map<String, String>> imageList = this.getImages();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < imageList.size(); i++) {
                // An entry whose imgServer is empty is left out; three images with one empty value
                // send two paths.
                if (imageList.get(i).get("imgServer").length() > 0)
                    jsonArray.put(imageList.get(i).get("imgServer"));
            }
            param.put("imageList", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        thread.request(true, "setUserComment", param.toString());
    }
}
