/*
 * Lets the user choose between two refund kinds for an order, then opens RefundApplyActivity and
 * closes itself so going back skips this screen. Both choices pass on the order id, and pass the
 * incoming "refundType" extra as "refundFlag". They differ only in the new "refundType" value: "1"
 * for the row rl_refund_goods_money and "0" for rl_refund_money.
 */
package com.qh.yyw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qh.widget.MyActivity;

public class RefundTypeActivity extends MyActivity{
    private String refundType;
    private String orderId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_type);
        showBackTitle(getString(R.string.Title_Refund_Type));
        refundType = getIntent().getStringExtra("refundType");
        orderId = getIntent().getStringExtra("orderId");
        findViewById(R.id.rl_refund_goods_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RefundTypeActivity.this,RefundApplyActivity.class);
                intent.putExtra("orderId",orderId);
                intent.putExtra("refundFlag",refundType);
                intent.putExtra("refundType","1");
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.rl_refund_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RefundTypeActivity.this,RefundApplyActivity.class);
                intent.putExtra("orderId",orderId);
                intent.putExtra("refundFlag",refundType);
                intent.putExtra("refundType","0");
                startActivity(intent);
                finish();
            }
        });
    }


}
