/*
 * Lets the user rate an order on four star rows, write a comment and attach images, then posts
 * everything to the "setOrderScore" action. onCreate reads the order number, time and a JSON
 * product list from the launching intent, and loadProducts shows one thumbnail per distinct
 * product id. Star taps reach clickScoreStart, which stores a 1–5 score in one of four fields and
 * repaints that row. Both the back key and the left title button go through exitWithConfirm, which
 * asks before discarding anything entered. submitScore checks the input, sends the request and, on
 * success, returns the order id to the caller with RESULT_OK.
 */
package com.qh.yyw;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.util.UploadImageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderScoreActivity extends UploadImageActivity {

    private String orderId = "";

    private String orderNo = "";
    private String orderTime = "";

    /**
     * One map per product with keys id, image and nums; after loadProducts it holds only the first
     * entry for each id.
     */
    private List<Map<String, String>> products;

    /**
     * Each score stays 0 until its star row is tapped, then holds the tapped star count 1–5;
     * submitScore refuses to send while any of the four is still 0.
     */
    private int scoreProduct = 0;
    private int scoreDescribe = 0;
    private int scoreService = 0;
    private int scoreSend = 0;

    private EditText commentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below; super.onCreate runs only at
        // the end, after the views and listeners exist.
        setContentView(R.layout.activity_order_score);

        showTitle(R.string.Title_OrderScore);

        ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeftButton);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the hardware back key in onKeyDown.
                exitWithConfirm();
            }
        });

        products = new ArrayList<Map<String, String>>();
        String strProduct = "";
        //获取订单ID
        Intent it = getIntent();
        orderId = it.getStringExtra("orderId");
        orderNo = it.getStringExtra("orderNo");
        orderTime = it.getStringExtra("orderTime");
        // productList is a JSON array string; loadProducts parses it.
        strProduct = it.getStringExtra("productList");

        commentEdit = (EditText) findViewById(R.id.edtContent);
        //显示商品详细数据
        loadProducts(strProduct);

        TextView btnRight = (TextView) findViewById(R.id.btnRightText);
        btnRight.setText(getString(R.string.OrderScore_BtnOkHint));
        btnRight.setTextColor(getResources().getColor(R.color.colorMain));
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitScore();
            }
        });

        super.onCreate(savedInstanceState);
    }

    /**
     * 处理按键，在键盘操作回退按键时出现后退确认提示框
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉回退键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the activity does not close until
            // exitWithConfirm decides.
            exitWithConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void exitWithConfirm() {
        List<Map<String, String>> imgList = getImages();

        // Closes at once only when nothing was entered: no score, a comment that is empty after
        // trim, and no images. Any single entry leads to the confirm dialog instead.
        if (scoreProduct <= 0 && scoreDescribe <= 0 && scoreService <= 0 && scoreSend <= 0 &&
                commentEdit.getText().toString().trim().length() <= 0 && imgList.size() <= 0) {
            finish();
            return;
        }

        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert_Question));
        builder.setMessage(R.string.OrderScore_EditExitHint);
        builder.setPositiveButton(getString(R.string.Alert_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setNegativeButton(getString(R.string.Alert_Cancel),
                null);
        builder.show();
    }

    private void loadProducts(String strProduct) {
        //显示订单编号
        ((TextView) findViewById(R.id.tvOrderNo)).setText(orderNo);
        //显示支付时间
        ((TextView) findViewById(R.id.tvOrderTime)).setText(orderTime);
        //显示订单商品总数量
        String strNums;
        int iNums = 0;
        JSONObject product;
        //解析商品数据
        try {
            // On a parse error, or a missing id, image or nums key, the exception is logged and
            // the entries parsed so far stay in products.
            JSONArray jaProduct = new JSONArray(strProduct);
            Map<String, String> item;
            for (int i = 0; i < jaProduct.length(); i++) {
                product = (JSONObject) jaProduct.opt(i);
                item = new HashMap<String, String>();
                item.put("id", product.getString("id"));
                item.put("image", product.getString("image"));
                // nums is added through toIntOrZero, so entries with nums "2" and "3" give a total
                // of 5.
                iNums = iNums + CommonUtils.toIntOrZero(product.getString("nums"));
                item.put("nums", product.getString("nums"));

                products.add(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both counts are taken before duplicates are removed: entries A(nums 1), A(2), B(1) give
        // 3 entries and 4 pieces.
        strNums = String.format(getString(R.string.OrderList_ProductNums),
                products.size(), iNums);
        ((TextView) findViewById(R.id.tvGoodsNums)).setText(strNums);

        //剔除重复的商品ID
        for (int k = 0; k < products.size() - 1; k++)
            for (int j = products.size() - 1; j > k; j--) {
                // For each k, j walks from the end down to k+1, so removing index j never shifts
                // an index still to be checked. The first occurrence is kept: ids A, B, A, C
                // become A, B, C.
                if (products.get(j).get("id").equals(products.get(k).get("id"))) {
                    products.remove(j);
                }
            }

        //将商品图片赋值到对应控件上
        LinearLayout layImage = (LinearLayout) findViewById(R.id.id_gallery);
        for (int i = 0; i < products.size(); i++) {
            View view = View.inflate(this, R.layout.item_product_image, null);
            ImageView img = (ImageView) view.findViewById(R.id.ivProduct);
            //使用 Glide 加载图片
            GlideUtils.loadImage(this,
                    products.get(i).get("image"), img);
            // The product id rides in the tag so the shared click code can open
            // ProductDetailFragmentActivity with it.
            view.setTag(products.get(i).get("id"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strId = (String) v.getTag();
                    Intent intent = new Intent(OrderScoreActivity.this,
                            ProductDetailFragmentActivity.class);
                    intent.putExtra("id", strId);
                    startActivity(intent);
                }
            });

            layImage.addView(view);
        }
    }

    /**
     * The tapped view's tag is a two-digit number: the tens digit picks the row (1 product, 2
     * description, 3 service, 4 delivery) and the units digit is the star count. Tag "34" sets
     * scoreService to 4, fills stars 31–34, empties star 35 and shows strScoreType[3]. The units
     * digit must be 1–5, since it indexes strScoreType at count minus one.
     */
    public void clickScoreStart(View view) {
        int[] imgStar = new int[] {
                R.mipmap.star_null,
                R.mipmap.star_good};
        int[] tvScore = new int[] {
                R.id.tvGoods,
                R.id.tvBewrite,
                R.id.tvService,
                R.id.tvSend
        };

        String strId = view.getTag().toString();
        int iScore = Integer.parseInt(strId);
        // For a positive tag this equals integer division by 10, e.g. 34 → 3.
        int iTitle = (int) (Math.floor(iScore / 10.0F));

        if (iTitle == 1) {
            scoreProduct = iScore % 10;
        }

        if (iTitle == 2) {
            scoreDescribe = iScore % 10;
        }

        if (iTitle == 3) {
            scoreService = iScore % 10;
        }

        if (iTitle == 4) {
            scoreSend = iScore % 10;
        }

        // Stars 1..n get the filled image and n+1..5 the empty one, so choosing fewer stars clears
        // higher ones.
        for (int i = 1; i <= iScore % 10; i++) {
            setStarImage(iTitle, iTitle * 10 + i, imgStar[1]);
        }

        for (int i = iScore % 10 + 1; i <= 5; i++) {
            setStarImage(iTitle, iTitle * 10 + i, imgStar[0]);
        }

        TextView tv = (TextView) findViewById(tvScore[iTitle - 1]);
        String[] strScoreType = getResources().getStringArray(R.array.strScoreType);
        tv.setText(strScoreType[iScore % 10 - 1]);
        tv.setVisibility(View.VISIBLE);

    }

    /**
     * Scans the row layout's direct children and sets the image on each ImageView whose tag text
     * equals iScore, e.g. "23" for the third star of row 2. Each ImageView child needs a tag,
     * since getTag().toString() is called on it.
     */
    private void setStarImage(int iTitle, int iScore, int imgResource) {
        int[] layScore = new int[]{
                R.id.layGoods,
                R.id.layBewrite,
                R.id.layService,
                R.id.laySend
        };

        int i;
        LinearLayout lay = (LinearLayout) findViewById(layScore[iTitle - 1]);
        for (i = 0; i < lay.getChildCount(); i++) {
            View v = lay.getChildAt(i);
            if (v instanceof ImageView) {
                ImageView image = (ImageView) v;
                if (image.getTag().toString().equals(String.valueOf(iScore))) {
                    image.setImageResource(imgResource);
                }
            }
        }
    }


    protected void submitScore() {
        List<Map<String, String>> imgList = getImages();

        // All four scores are required first, then at least a non-blank comment or one image.
        if (scoreProduct <= 0 || scoreDescribe <= 0 || scoreService <= 0 || scoreSend <= 0) {
            CommonUtils.showToast(this, getString(R.string.OrderScore_NoSelScoreHint));
            return;
        }

        if (commentEdit.getText().toString().trim().length() == 0 && imgList.size() == 0) {
            CommonUtils.showToast(this, getString(R.string.OrderScore_ContextMustHint));
            return;
        }

        HandlerThread thread = new HandlerThread(this);

        // onFailure is empty, so after a failed request the activity stays open with its input
        // intact.
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Toast.makeText(OrderScoreActivity.this, getString(R.string.OrderScore_OkHint),
                        Toast.LENGTH_SHORT).show();

                //向调用我的activity返回数据
                Bundle bundle = new Bundle();
                bundle.putString("orderId", orderId);

                // The order id is put back into the launching intent, so the caller's result
                // handler can tell which order was rated.
                Intent intent = getIntent(); //先取得当前的Intent对象
                intent.putExtras(bundle);		 //将传递的参数存入
                setResult(RESULT_OK, intent); //返回正确值。

                OrderScoreActivity.this.finish();
            }

            @Override
            public void onFailure(int statuscode, int errorcode, String msg) {

            }
        });

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userKey", Constants.userToken);

            jsonObject.put("orderId", orderId);
            jsonObject.put("comment", commentEdit.getText());

            JSONArray jImageList = new JSONArray();
            for (int i = 0; i < imgList.size(); i++) {
                // Only images whose imgServer value is non-empty are sent; every image map needs
                // an imgServer key for this check.
                if (imgList.get(i).get("imgServer").length() > 0) {
                    jImageList.put(imgList.get(i).get("imgServer"));
                }
            }
            jsonObject.put("imageList", jImageList);

            jsonObject.put("scoreProduct", scoreProduct);
            jsonObject.put("scoreDescribe", scoreDescribe);
            jsonObject.put("scoreService", scoreService);
            jsonObject.put("scoreSend", scoreSend);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        thread.request(true, "setOrderScore", jsonObject.toString());
    }
}
