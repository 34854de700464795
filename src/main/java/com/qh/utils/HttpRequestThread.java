/*
 * Runs one JSON POST request on its own thread and hands the result back as a Handler message. A
 * caller builds it with the Handler and calls execute2, which stores the loading text.
 * startRequest then records the target and body, optionally shows a loading dialog, and starts the
 * thread; a Thread can start only once, so each instance serves one request. run sends a message
 * whose what is 1 for success or 2 for failure, with the text under data. It also caches
 * getCategoryData and getHomeData replies to internal files and reports failures to Baidu
 * statistics.
 */
package com.qh.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP请求，采用POST方式，结果通过Handler返回
 */
public class HttpRequestThread extends Thread  {
	private Handler handler;
	private Context context=null;
	private String loadingMessage = "";
	
	private String url = "";
	private String command = null;
	private String requestBody = null;
	private Dialog loadingDialog = null;


    HttpRequestThread(Handler handler) {
		this.handler = handler;
	}

	void execute2(Context context, boolean showDialog, String url, String COMMAND, String jParam,String loadingMsg){
        this.loadingMessage = loadingMsg; //如果dialog要显示消息，提前赋值
        startRequest(context, showDialog, url, COMMAND, jParam);
    }
	
	private void startRequest(Context context, boolean showDialog, String url, String COMMAND, String jParam) {
		this.context = context;
		this.url = url;
		this.command = COMMAND;
		this.requestBody = jParam;
		
		// The dialog is shown on the calling thread before start, and run dismisses it after the
		// message is sent.
		if (showDialog && loadingDialog ==null)
			loadingDialog = DialogUtils.showLoadingDialog(context, loadingMessage);
		
		this.start();
	}

    @SuppressLint("DefaultLocale")
    @Override
    public void run() {
        super.run();
        long timeStart = new Date().getTime();
        int status = 2;
        // req is used only for logging and error reports; the request actually sent goes to url,
        // then a backslash, then command, with requestBody as the POST body.
        String req = url + "?cmd=" + command + "" + requestBody;
        String result = "";

        logRequest(req);
        //命令为空时读取本地数据
        if(command.equals("")) {
            // 毫秒
            CommonUtils.sleep(500);

            String fileName = "";
            fileName = command + ".json";
            fileName = "" + fileName;

            result = CommonUtils.readExternalFile(fileName);
            if (result.length() > 0){
                if(command.equals("getCategoryData")){
                    // 写文件
                    CommonUtils.writeInternalFile(context, command + ".json", result);
                }
                if(command.equals("getHomeData")){
                    //缓存
                    CommonUtils.writeInternalFile(context, command + ".json", result);
                }
            }

            status = 1;
        } else if(!command.equals("")) {
            try{
                //加超时设置
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(30,TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(15,TimeUnit.SECONDS)//设置读取超时时间
                        .writeTimeout(15,TimeUnit.SECONDS)//设置写入超时时间
                        .build();
                mOkHttpClient.writeTimeoutMillis();

                Response response;
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);

                //登录后带上Bearer令牌
                Request request;
                // When Constants.loginOk is set, the stored user token goes out as a Bearer
                // Authorization header; otherwise the request carries no token.
                if(Constants.loginOk){
                    request = new Request.Builder().url(url.toString() + "\\" + command.toString()).addHeader("charset", "UTF-8").header("Authorization", "Bearer " + Constants.userToken).post(body).build();
                } else {
                    request = new Request.Builder().url(url.toString() + "\\" + command.toString()).addHeader("charset", "UTF-8").post(body).build();
                }

                Call call = mOkHttpClient.newCall(request);

                response = call.execute();

                // The body is read before the status check, so error responses still reach the
                // caller as text.
                result = response.body().string();
                if (response.isSuccessful()) {
                    status = 1;
                    //写入缓存
                    if (result.length() > 0){
                        if(command.equals("getCategoryData")){
                            //写文件
                            CommonUtils.writeInternalFile(context, command + ".json", result);
                        }
                        if(command.equals("getHomeData")){
                            //缓存
                            CommonUtils.writeInternalFile(context, command + ".json", result);
                        }
                    }

                } else {
                    // Failure text is cut to 255 characters plus an ellipsis, so a 300-character
                    // body arrives as 258 characters.
                    status = 2;result = result.length() > 255 ? result.substring(0, 255) + "..." : result;
                }
            } catch (Exception e){
                result = e.toString();
                result = result.length()>255 ? result.substring(0, 255) + "..." : result;
                e.printStackTrace();
                status = 2;
            }

        } else {
            //错误代码或未知状态
            // 毫秒
            CommonUtils.sleep(500);
            result = "{\"statusCode\":1,\"statusMsg\":\"\",\"returnData\":{}}";
            status = 1;
        }
        if (status == 2) {
            try {
                // Elapsed time is milliseconds divided by 1000.0 and shown to three decimals, so
                // 1234 ms appears as 1.234.
                String error = req + "\r\n" + String.format("返回(执行%.3f秒)：", (new Date().getTime() - timeStart) / 1000.0) + result;
                throw new ApiException(error);
            }catch (ApiException e){
                e.printStackTrace();
                StatService.recordException(context, e);
            }
        }
        logRequest(String.format("返回(%s执行%.3f秒)：", command, (new Date().getTime() - timeStart) / 1000.0) + result);

        Message m = handler.obtainMessage();
        Bundle b = new Bundle();
        // The receiving Handler tells outcomes apart by what (1 success, 2 failure); the text is
        // trimmed before sending.
        m.what = status;// 标记请求结果
        b.putString("data", result.trim());
        m.setData(b);
        handler.sendMessage(m);
        DialogUtils.dismissDialog(loadingDialog);
    }
	
	@SuppressLint("SimpleDateFormat")
	private void logRequest(String value){
	}

}
