/*
 * Gathers the order actions shared by order screens. Some methods open another screen with the
 * order data as Intent extras and use the request codes below, so the caller's onActivityResult
 * can tell the results apart. The other methods build a JSON body from the user token and the
 * order ID, then send it by name through a HandlerThread whose callback shows a toast and updates
 * the screen. Delete and confirm-receipt first ask in a MyAlertDialog and send only when the user
 * taps OK. Any method that starts a screen for result, sets a result or finishes casts the context
 * to Activity, so callers must pass an Activity there.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.yyw.MainActivity;
import com.qh.yyw.OrderCloseActivity;
import com.qh.yyw.OrderPayNewActivity;
import com.qh.yyw.OrderScoreActivity;
import com.qh.yyw.OrderTransitActivity;
import com.qh.yyw.R;
import com.qh.yyw.RefundApplyActivity;
import com.qh.yyw.RefundTypeActivity;
import com.qh.yyw.ShoppingCartActivity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单操作共通代码。
 */
public class OrderActions {
	// 请求代码。
	public static final int REQUEST_ORDER_PAY = 101;
	/**
	 * The codes follow each other from REQUEST_ORDER_PAY: 101 pay, 102 close, 103 score, 104
	 * refund. Adding a new code after REQUEST_REFUND keeps them distinct.
	 */
	public static final int REQUEST_ORDER_CLOSE = REQUEST_ORDER_PAY + 1;
	public static final int REQUEST_ORDER_SCORE = REQUEST_ORDER_CLOSE + 1;
    public static final int REQUEST_REFUND = REQUEST_ORDER_SCORE + 1;

	/**
	 * 跳转到支付界面。
	 * 
	 * @param context
	 *            上下文
	 * @param orderList
	 *            待支付的订单列表。元素Map包含的项目有："id"订单ID，"price"订单价格，“orderNo”订单编号，"payType"支付类型。
	 */
	public static void startOrderPay(final Context context, List<Map<String, String>> orderList) {
		// The list is sent as a Serializable extra, so the List and Map objects passed in must
		// really be serializable, such as an ArrayList of HashMap. Otherwise the cast or the
		// Intent marshalling fails.
		Intent intent = new Intent(context, OrderPayNewActivity.class);
		intent.putExtra("orderList", (Serializable) orderList);
		((Activity)context).startActivityForResult(intent, OrderActions.REQUEST_ORDER_PAY);
	}

	/**
	 * 关闭订单。
	 * 
	 * @param context
	 *            上下文
	 * @param orderId
	 *            将被关闭的订单ID。
	 */
	public static void startOrderClose(final Context context, String orderId) {
		// Only the order ID is passed, and the close screen reports back under
		// REQUEST_ORDER_CLOSE.
		Intent intent = new Intent(context, OrderCloseActivity.class);
		intent.putExtra("id", orderId);
		((Activity)context).startActivityForResult(intent, OrderActions.REQUEST_ORDER_CLOSE);
	}
	
	/**
	 * 查询物流信息。
	 * 
	 * @param context
	 *            上下文
	 * @param orderId
	 *            订单ID。
	 * @param orderNo
	 *            订单编号。
	 * @param productList
	 *            订单中包含的商品。
	 */
	public static void startOrderTransit(final Context context, String orderId, String orderNo, String productList)
	{	
		// This is a plain startActivity with no result expected. productList is handed on as the
		// same raw string the caller holds.
		Intent intent = new Intent(context, OrderTransitActivity.class);
		intent.putExtra("id", orderId);
		intent.putExtra("orderNo", orderNo);
		intent.putExtra("productList", productList);
		context.startActivity(intent);
	}
	
	
	/**
	 * 提醒商家送货。
	 * 
	 * @param context
	 *            上下文
	 * @param orderId
	 *            将被提醒的订单ID。
	 */
    public static void remindSellerSend(final Context context, final String orderId) {
        // A new request object is made on each call. On success it only shows a long toast and
        // leaves the screen's data unchanged.
        HandlerThread handlerThread = new HandlerThread(context);
        handlerThread.setCallback(new HandlerThread.ResponseCallback() {
            
            @Override
            public void onSuccess(JSONObject response) {
            	Toast.makeText(context,
						context.getString(R.string.OrderList_ReminSendOk),
						Toast.LENGTH_LONG).show();
            }
            
            // 此函数连接请求统一处理错误
            @Override
            public void onFailure(int status, int errorStatus, String errorMsg) {

            }
        });
        JSONObject params_remindSellerSend = new JSONObject();
        try {
            // userKey is read from the global Constants.userToken when the body is built, so it
            // must already be set by the time of this call.
            params_remindSellerSend.put("userKey", Constants.userToken);
            params_remindSellerSend.put("orderId", orderId);
        } catch (JSONException e) {
            // A JSONException here is only printed, and the request below still goes out with
            // whatever keys were put.
            e.printStackTrace();
        }
        handlerThread.request(false, "remindSellerSend", params_remindSellerSend.toString());
    } 
    
    /**
     * 延长收货时间。
     * 
     * @param context 上下文。
     * @param orderId 订单ID。
     * @param orderTime 订单时间。
     * @param refresh 是否刷新订单，true:刷新订单；false:不刷新订单。
     * @param handlerThread 控制请求的线程
     */   
    public static void delayReceiveTime(final Context context,
			final String orderId, final String orderTime,
			final boolean refresh, final HandlerThread handlerThread) {
		// 取默认缓延时间天数
		CommonUtils.getDaysUntil(orderTime);
		// 使用线程更改缓期时间
		HandlerThread delyCacth = new HandlerThread(context);
		// The body has the same shape as the other order requests: the user token plus the order
		// ID.
		JSONObject params_delayTime = new JSONObject();
		try {
			params_delayTime.put("userKey", Constants.userToken);
			params_delayTime.put("orderId", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		delyCacth.request(false, "delayReceiveTime", params_delayTime.toString());

		// On success the user sees a short toast. If refresh is true, the activity result becomes
		// RESULT_OK, and the order detail is requested again.
		delyCacth.setCallback(new HandlerThread.ResponseCallback() {
			
			@Override
			public void onSuccess(JSONObject response) {
				Toast.makeText(context,
						context.getString(R.string.OrderList_ExtendTimeOk),
						Toast.LENGTH_SHORT).show();
				// 重新加载更改后的订单
				if (refresh) {
					((Activity) context).setResult(Activity.RESULT_OK);
					JSONObject params_getOrderDetail = new JSONObject();
					try {
						params_getOrderDetail.put("userKey", Constants.userToken);
						params_getOrderDetail.put("orderId", orderId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The reload goes through the handlerThread supplied by the caller, not the
					// one that sent the delay. So the caller's own callback receives the
					// getOrderDetail response and redraws the screen.
					handlerThread.requestWithLoading(true, "getOrderDetail", params_getOrderDetail.toString());
				}
			}
			
			// 此函数连接请求统一处理错误
			@Override
			public void onFailure(int status, int errorStatus, String errorMsg) {
			}
		});
	}
    
    /**
     * 确认删除订单。
     * 
     * @param context
     *            上下文
     * @param orderId
     *            将被删除的订单ID。
     * @param localOnly
     *            是否只在本地更新订单显示。true：只本地更新；false：关闭当前界面。
     * @param position
     *            当前项目在订单列表中的位置。
     * @param orderList
     *            订单列表。
     * @param adapter
     *            订单列表的适配器。
     * @param listView
     *            订单列表的列表显示。
     * @param emptyView
     *            订单列表为空时的提示消息显示。
     */
	public static void deleteOrder(final Context context,
			final String orderId, final boolean localOnly, final int position,
			final List<Map<String, String>> orderList, final BaseAdapter adapter,
			final ListView listView, final TextView emptyView)
	{
		// Nothing is sent until the user taps OK. Cancel has a null listener, so it only closes
		// the dialog.
		MyAlertDialog.Builder myAlertBuilder = new MyAlertDialog.Builder(
				context);
		myAlertBuilder.setTitle(context.getString(R.string.Alert_Question))
				.setMessage(R.string.OrderList_DeleteHint)
				.setPositiveButton(context.getString(R.string.Alert_Ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Created inside onClick, so each confirmation sends its own
								// separate request.
								HandlerThread handlerThread = new HandlerThread(
										context);
								handlerThread
										.setCallback(new HandlerThread.ResponseCallback() {
											
											@Override
											public void onSuccess(JSONObject response) {
												Toast.makeText(
														context,
														context.getString(R.string.OrderList_DelOkHint),
														Toast.LENGTH_SHORT)
														.show();
												// Local mode removes the row by position, so
												// position must still point to the same order when
												// the response arrives. The list view and the empty
												// hint then switch on the size that remains. For
												// example, deleting the only order shows emptyView
												// and hides listView. In the other mode the screen
												// returns RESULT_OK and finishes.
												if (localOnly) {
													orderList.remove(position);
													adapter.notifyDataSetChanged();
													if (orderList.size() == 0) {
														emptyView
																.setVisibility(View.VISIBLE);
														listView.setVisibility(View.GONE);
													} else {
														emptyView
																.setVisibility(View.GONE);
														listView.setVisibility(View.VISIBLE);
													}
												} else {
													((Activity) context)
															.setResult(Activity.RESULT_OK);
													((Activity) context).finish();
												}
											}
											
											// 此函数连接请求统一处理错误
											@Override
											public void onFailure(int status, int errorStatus, String errorMsg) {
												
											}
										});
								// The body uses the same user token and order ID as the other
								// order requests.
								JSONObject params_orderDelete = new JSONObject();
								try {
									params_orderDelete.put("userKey", Constants.userToken);
									params_orderDelete.put("orderId", orderId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								handlerThread.request(true,
										"setOrderDelete", params_orderDelete.toString());
							}
						})
				.setNegativeButton(context.getString(R.string.Alert_Cancel), null).show();
	}
    
    /**
     * 商品评价。
     * 
     * @param context
     *            上下文
     * @param orderId
     *            将被评价的订单ID。
     * @param orderNo
     *            订单编号。
     * @param time
     *            订单时间。
     * @param productList
     *            订单中包含的商品。
     */
    public static void startOrderScore(final Context context,
			final String orderId, final String orderNo, final String time,
			final String productList) {

		// The order ID, number, time and product string are passed as extras, and the result comes
		// back under REQUEST_ORDER_SCORE.
		Intent intent = new Intent(context, OrderScoreActivity.class);
		intent.putExtra("orderId", orderId);
		intent.putExtra("orderNo", orderNo);
		intent.putExtra("orderTime", time);
		intent.putExtra("productList", productList);
		((Activity) context).startActivityForResult(intent,
				OrderActions.REQUEST_ORDER_SCORE);
	}
    
    /**
     * 确认收货。
     * 
     * @param context 上下文
     * @param orderId 将确认收货的订单ID。
     * @param localOnly 是否只在本地更新订单显示。true：只本地更新；false：从服务器重新取得订单。
     * @param fromType 本地更新时，为0则只更新订单状态，否则从订单列表中移除。
     * @param position 当前项目在订单列表中的位置。
     * @param orderList 订单列表。
     * @param adapter 订单列表的适配器。
     * @param orderConfirmReceiveHandlerThread 重新取得订单详情时使用的线程。
     */
    @SuppressLint({ "DefaultLocale", "InflateParams" })
    public static void confirmReceive(final Context context,
			final String orderId, final boolean localOnly,
			final int fromType, final int position,
			final List<Map<String, String>> orderList, final BaseAdapter adapter,
			final HandlerThread orderConfirmReceiveHandlerThread) {

	    // Receipt is confirmed only after the user taps OK in this dialog.
	    MyAlertDialog.Builder myBuilder = new MyAlertDialog.Builder(context);
	    myBuilder
	    .setTitle(context.getResources().getString(R.string.OrderList_BtnReceive))
	    .setMessage(context.getResources().getString(
	            R.string.OrderRecive_QuestionHint))
	    .setPositiveButton(context.getResources().getString(R.string.Alert_Ok),
	            new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            HandlerThread orderReceiveHandlerThread = new HandlerThread(context);
	            orderReceiveHandlerThread.setCallback(new HandlerThread.ResponseCallback(){

	                @Override
	                public void onSuccess(JSONObject response) {
	                    Toast.makeText(
	                            context,
	                            context.getResources().getString(
	                                    R.string.OrderRecive_OkHint),
	                            Toast.LENGTH_SHORT).show();
	                    // In local mode, fromType 0 keeps the row and sets its status to "4"; any
	                    // other fromType removes the row at position. In both cases the adapter is
	                    // then notified. In the other mode the screen returns RESULT_OK and
	                    // reloads the detail through orderConfirmReceiveHandlerThread.
	                    if (localOnly) {
	                        if (fromType == 0) {
	                            orderList.get(position).put("status", "4");
	                        } else {
	                            orderList.remove(position);
	                        }
	                        adapter.notifyDataSetChanged();
	                    } else {
	                        ((Activity) context).setResult(Activity.RESULT_OK);
	                        JSONObject params_getOrderDetail = new JSONObject();
	                        try {
	                            params_getOrderDetail.put("userKey", Constants.userToken);
	                            params_getOrderDetail.put("orderId", orderId);
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                        }
	                        orderConfirmReceiveHandlerThread.requestWithLoading(true, "getOrderDetail", params_getOrderDetail.toString());
	                    }
	                }
	                
	                // 此函数连接请求统一处理错误
	                @Override
	                public void onFailure(int status, int errorStatus, String errorMsg) {

	                }
	            });
	            // Besides the token and order ID, payPwd is always sent as an empty string, and
	            // devSerial comes from CommonUtils.getDeviceSerial.
	            JSONObject params_orderReceive = new JSONObject();
	            try {
	                params_orderReceive.put("userKey", Constants.userToken);
	                params_orderReceive.put("orderId", orderId);
	                params_orderReceive.put("payPwd", "");
	                params_orderReceive.put("devSerial", CommonUtils.getDeviceSerial(context));
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	            orderReceiveHandlerThread.request(true, "setOrderReceive", params_orderReceive.toString());
	        }
	    }).setNegativeButton(
	            context.getResources().getString(R.string.Alert_Cancel),
	            null).show();
	}
    
    /**
     * 再次购买。
     * 
     * @param context 上下文
     * @param orderId 将被再来购买的订单ID。
     */
    public static void buyAgain(final Context context, String orderId) {
        HandlerThread orderBuyAgainThread = new HandlerThread(context);
        orderBuyAgainThread.setCallback(new HandlerThread.ResponseCallback() {
            
            @Override
            public void onSuccess(JSONObject response) {
                // The cart count is refreshed before the dialog is shown, so it updates even if
                // the user closes the dialog.
                MainActivity.refreshCartCount();
                // 提示
                new MyAlertDialog.Builder(context)
                .setTitle(context
                        .getString(R.string.Alert_Information))
                .setMessage(context
                        .getString(R.string.OrderList_BuyAgainOk))
                .setPositiveButton(
                        context.getString(R.string.OrderList_GotoShoppingcart),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // The cart screen gets the extra noHome set to 1. The current
                                // Activity then finishes, so Back from the cart does not come back
                                // here.
                                Intent intent = new Intent(context, ShoppingCartActivity.class);
                                intent.putExtra("noHome", 1);
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            }
                        })
                .setNegativeButton(context
                        .getResources()
                        .getString(R.string.Alert_Close), null)
                .setCancelable(true)
                .show();
            }
            
            // 此函数连接请求统一处理错误
            @Override
            public void onFailure(int status, int errorStatus, String errorMsg) {

            }
        });
        JSONObject params_orderBuyAgain = new JSONObject();
        try {
            params_orderBuyAgain.put("userKey", Constants.userToken);
            params_orderBuyAgain.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        orderBuyAgainThread.request(true, "setOrderBuyAgain", params_orderBuyAgain.toString());
    }
    
    /**
     * 跳转到申请售后界面。
     * 
     * @param context
     *            上下文
     * @param useOld
     *            true使用旧界面,false使用新界面
     * @param orderId
     *            将被申请售后的订单ID。
     * @param productList 商品列表
     */
    public static void startRefund(final Context context, boolean useOld, String orderId, String productList) {
    	
    	// canRefund stays false unless a product in the list qualifies, and an empty productList
    	// skips the check entirely.
    	boolean canRefund = false;
    	
    	// 检查商品是否可退款
    	if(productList.length() > 0)
    	{
    		try {
    			// productList must be a JSON array of objects, each with an int field named
    			// refund. The order qualifies if any product has refund 0 or 3. For example,
    			// refund values [1, 3] give true and [1, 2] give false. A parse error or a missing
    			// field is printed and keeps the value reached so far.
    			JSONArray array = new JSONArray(productList);
    			
        		for (int i =0; i < array.length(); i++) {
    				JSONObject object = (JSONObject) array.opt(i);
    				if(object.getInt("refund") == 0 || object.getInt("refund") == 3) {
    					canRefund = true;
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    		
    	// With nothing refundable, a message is shown and no screen opens.
    	if(!canRefund) {
    		CommonUtils.showMessage(context,
								context.getResources().getString(
										R.string.Refundpplay_NoCanRefundProduce));
    		return;
    	}
		
		// useOld picks the screen. The extra names differ between them: refundType for the old
		// screen and refundFlag for the new one, both set to "0". Both return under
		// REQUEST_REFUND.
		if (useOld) {	
			Intent intent = new Intent(context, RefundTypeActivity.class);
			intent.putExtra("orderId", orderId);
			intent.putExtra("refundType", "0");
			((Activity) context)
					.startActivityForResult(intent, OrderActions.REQUEST_REFUND);
		} else {
			Intent intent = new Intent(context, RefundApplyActivity.class);
			intent.putExtra("orderId", orderId);
			intent.putExtra("refundFlag", "0");
			((Activity) context)
					.startActivityForResult(intent, OrderActions.REQUEST_REFUND);
		}
	}
    
    /**
     * 取得带更多信息的订单状态信息。
     * 
     * @param context
     *            上下文
     * @param status
     *            订单的状态
     * @param nmcGrant
     *            订单已评价或已发放云币的标志
     * @param hasZxzb
     *            订单处于在线质保的状态标志
     */
    public static String getOrderStatusText(Context context, int status, boolean nmcGrant, boolean hasZxzb) {
        // status starts at 1, so status 1 reads index 0, and status must lie between 1 and the
        // array length. Status 4 without nmcGrant replaces the array text with the score prompt.
        // hasZxzb appends the freeze hint. For example, status 4 with nmcGrant false and hasZxzb
        // true gives the score text followed by the freeze hint.
        String[] orderStatus = context.getResources().getStringArray(
                R.array.strOrderStatusHint);
        String orderStatusStr = orderStatus[status - 1];
        if (status == 4 && !nmcGrant) {
            orderStatusStr = context.getResources().getString(
                    R.string.OrderList_TypeScore);
        }

        if (hasZxzb) {
            orderStatusStr += context.getResources().getString(
                    R.string.OrderDetail_FreezeHint);
        }

        return orderStatusStr;
        
    }

}
