/*
 * Collects return-shipment details for one refund (carrier, tracking number, memo and uploaded
 * images) and submits them to the server. On start it fetches the carrier names into expressList.
 * Picking one in a dialog records its position in selectedIndex, and the tracking field can be
 * typed in or filled by scanning through ScanActivity. submitTransit checks that a carrier and a
 * number are present. It then posts "setRefundTransit" and, on success, closes this screen and
 * opens the refund detail for the same id.
 */
package com.qh.yyw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.qh.common.Constants;
import com.qh.utils.HandlerThread;
import com.qh.utils.CommonUtils;
import com.qh.yyw.util.UploadImageActivity;
import com.qh.yyw.util.SellerReduceDialog3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundTransitActivity extends UploadImageActivity {
    private String refundId;
    private EditText orderNumberEdit;
    private EditText memoEdit;
    private TextView companyText;
    /**
     * One map per carrier, with "name" and a "select" flag of "0" or "1" used by the picker dialog
     * to mark the current choice.
     */
    private List<Map<String, String>> expressList;
    /**
     * Position of the chosen carrier in expressList, or -1 while none is chosen. submitTransit
     * refuses to send while it is -1.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_refund_transit);
        showBackTitle(getString(R.string.Title_Refund_Wuliu));
        expressList = new ArrayList<>();
        selectedIndex = -1;
        refundId = getIntent().getStringExtra("id");
        companyText = (TextView)findViewById(R.id.tv_WuliuCompany);
        orderNumberEdit = (EditText)findViewById(R.id.etWuliuOrder);
        memoEdit = (EditText)findViewById(R.id.etWuliuShuoming);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.ll_wuliucompany).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            //选择物流公司
                final SellerReduceDialog3 dialog = new SellerReduceDialog3(RefundTransitActivity.this,"请选择物流公司",expressList);
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clears the previous choice's flag first so that at most one entry is
                        // marked "1".
                        if(selectedIndex!=-1){
                            expressList.get(selectedIndex).put("select","0");
                        }
                        selectedIndex = position;
                        expressList.get(position).put("select","1");
                        dialog.refreshList();
                        dialog.dismiss();
                        companyText.setText(expressList.get(position).get("name"));
                        companyText.setSelected(true);
                    }
                });
                dialog.show();

            }
        });
        findViewById(R.id.ll_wuliuorder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a ZXing scan using ScanActivity as the capture screen. The result comes
                // back through onActivityResult.
                new IntentIntegrator(RefundTransitActivity.this)
                        .setOrientationLocked(false)
                        .setPrompt(getString(R.string.ScanCodeHint))
                        .setCaptureActivity(ScanActivity.class)
                        .initiateScan();
            }
        });
        findViewById(R.id.btnQuery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTransit();
            }
        });
        // The base class's onCreate runs only after the layout is set and the listeners are
        // attached. The carrier list is requested after that.
        super.onCreate(savedInstanceState);
        loadExpressList();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null result means the returning activity was not the scan, so the result is passed to
        // the base class unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents means nothing was decoded, so the tracking field keeps its current
            // text.
            if (result.getContents() == null) {
                CommonUtils.showToast(this, "内容为空");
            } else {
                String scanResult = result.getContents();
                this.orderNumberEdit.setText(scanResult);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    private void loadExpressList() {
        HandlerThread handlerThread = new HandlerThread(this);
        handlerThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                JSONObject returnData = (JSONObject)response.get("returnData");
                // An empty returnData leaves the previous list, and so selectedIndex, as they
                // were. A non-empty one replaces the list with unselected entries, one per string
                // in "expressList".
                if(returnData.length()>0){
                    expressList.clear();
                    JSONArray list = returnData.getJSONArray("expressList");
                    for (int i = 0; i < list.length(); i++) {
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("name", (String) list.get(i));
                        item.put("select","0");
                        expressList.add(item);
                    }
                }

            }
            @Override
            public void onFailure(int errorCode, int businessCode, String message) {

            }
        });
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("userKey", Constants.userToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handlerThread.request(true, "getExpressList", requestData.toString());
    }

    private void submitTransit(){
        String code = orderNumberEdit.getText().toString();
        // The carrier is checked before the tracking number, so only the first missing field is
        // reported.
        boolean noCarrier = selectedIndex==-1;
        if(noCarrier){
            CommonUtils.showToast(this,"请先选择物流公司");
        }else if(code.length()<1){
            CommonUtils.showToast(this,"请先填写运单编号");
        }else {
            HandlerThread handlerThread = new HandlerThread(this);
            handlerThread.setCallback(new HandlerThread.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    CommonUtils.showToast(RefundTransitActivity.this,"物流提交成功");
                    // Closes this screen before opening the refund detail, so going back from the
                    // detail does not return here.
                    finish();
                    Intent intent = new Intent(RefundTransitActivity.this,RefundDetailActivity.class);
                    intent.putExtra("id",refundId);
                    startActivity(intent);
                }

                @Override
                public void onFailure(int errorCode, int businessCode, String message) {

                }
            });
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("userKey",Constants.userToken);
                requestData.put("refundId",refundId);
                requestData.put("type","0");
                // The carrier is sent by its name, not its position.
                requestData.put("express",expressList.get(selectedIndex).get("name"));
                requestData.put("code",orderNumberEdit.getText().toString());
                requestData.put("memo", memoEdit.getText().toString());
                List<Map<String, String>> imageList = getImages();
                JSONArray imageArray = new JSONArray();
                // Only images whose "imgServer" value is non-empty are sent. The value for each
                // image must be present, or length() throws.
                for (int i = 0; i < imageList.size(); i++) {
                    if (imageList.get(i).get("imgServer").length() > 0) {
                        imageArray.put(imageList.get(i).get("imgServer"));
                    }
                }
                requestData.put("imageList", imageArray);
            }catch (Exception e){
                e.printStackTrace();
            }
            handlerThread.request(true,"setRefundTransit",requestData.toString());
        }

    }

}
