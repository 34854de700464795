/*
 * Lets the user pick which order rows to refund and how many units of each, then returns the
 * edited list to the caller. The rows arrive as a list of maps under the "arrayList" extra, and
 * the adapter, the select-all icon and the OK button all read and write that same list. Taps
 * change only the working keys "didSelect" and "didSelectNum". The OK button copies them into
 * "select" and "haveSelectNum" and sends the whole list back with RESULT_OK. The count dialog
 * starts from the copied "haveSelectNum" value, so it reflects the last confirmed count rather
 * than the one on screen.
 */
package com.qh.yyw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.utils.GlideUtils;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RefundProductSelActivity extends MyActivity {

    private RefundProductAdapter adapter;
    /**
     * Rows being edited; the adapter is built on this same list, so changes made from row clicks
     * are visible here and in the returned result.
     */
    private List<Map<String, Object>> products;
    private ImageView selectAllIcon;
    RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_product_sel);
        showBackTitle(getString(R.string.Title_Refund_Product));
        recyclerView = (RecyclerView)findViewById(R.id.lv_list);
        Button btnOK = (Button)findViewById(R.id.btnQuery);
        LinearLayoutManager manager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(manager);
        // Unchecked cast: the caller must put a Serializable List of Map rows, each with keys such
        // as "id", "canSelect", "didSelect", "nums" and "didSelectNum", which the code below reads
        // with no null checks.
        products = (List<Map<String, Object>>)getIntent().getSerializableExtra("arrayList");
        adapter = new RefundProductAdapter(this, products);
        recyclerView.setAdapter(adapter);

        selectAllIcon = (ImageView)findViewById(R.id.ivSelAll);
        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: if every selectable row is already selected, all of them are
                // cleared, otherwise all are selected.
                boolean didSelectAll = isAllSelected();
                for (int i = 0; i < products.size(); i++) {
                    Map item = products.get(i);
                    // Rows whose "canSelect" is not "1" keep their current "didSelect" value.
                    if(item.get("canSelect").equals("1")) {
                        item.put("didSelect",didSelectAll ? "0" : "1");
                    }
                }
                refreshSelection();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each pass commits the working selection, even when nothing ends up selected and
                // the screen stays open.
                int count = 0;
                for (int i = 0; i < products.size(); i++) {
                    Map item = products.get(i);
                    // Copies the working flag and quantity into the keys the caller reads, so a
                    // row tapped but never confirmed here keeps its old "select" and
                    // "haveSelectNum" values.
                    item.put("select",item.get("didSelect"));
                    item.put("haveSelectNum",item.get("didSelectNum"));
                    if(item.get("didSelect").equals("1")){
                        count++;
                    }
                }
                // With zero selected rows the activity stays open and shows an error instead of
                // returning an empty choice.
                if(count>0){
                    Intent intent = new Intent();
                    intent.putExtra("arrayList", (Serializable) products);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    CommonUtils.showToast(RefundProductSelActivity.this,getString(R.string.RefundGoods_NoSelProductErr));

                }

            }
        });
    }

    /**
     * Called after any selection change so row check marks, group icons and the select-all icon
     * all redraw from the list.
     */
    public void refreshSelection() {
        adapter.notifyDataSetChanged();
        selectAllIcon.setSelected(isAllSelected());
    }

    /**
     * Callback pair for a row tap and a tap on a view inside a row; the adapter keeps one through
     * setOnItemActionListener.
     */
    public interface OnItemActionListener {
        void onItemClick(View view, int position);
        void onItemChildClick(View view, int position);
    }
    /**
     * Ignores rows that cannot be selected. For example, rows {canSelect 1, didSelect 1} and
     * {canSelect 0, didSelect 0} give true, and an empty list also gives true.
     */
    public boolean isAllSelected(){
        for(int i = 0;i<products.size();i++){
            Map item = products.get(i);
            if(item.get("didSelect").equals("0")&&item.get("canSelect").equals("1")){
                return false;
            }
        }
        return true;
    }

    /**
     * Binds each map row to a card, and also handles every click inside the card by editing the
     * map and redrawing the list.
     */
    public class RefundProductAdapter extends RecyclerView.Adapter<RefundProductSelActivity.RefundProductAdapter.ProductViewHolder> {
        private Context context;
        private List data;
        private RefundProductSelActivity.OnItemActionListener listener;


        public class ProductViewHolder extends RecyclerView.ViewHolder {
            LinearLayout topView;
            ImageView checkIcon;
            ImageView selectCheck;
            ImageView productImage;
            TextView countText;
            TextView attribText;
            TextView titleText;
            TextView sizeNumText;
            Button decreaseButton;
            Button increaseButton;

            public ProductViewHolder(View view) {
                super(view);
                topView = (LinearLayout) view.findViewById(R.id.ll_topView);
                checkIcon = (ImageView) view.findViewById(R.id.imgProductCheck);
                productImage = (ImageView) view.findViewById(R.id.imgProduct);
                countText = (TextView) view.findViewById(R.id.tvProductCount);
                selectCheck = (ImageView)view.findViewById(R.id.chkSelProduct);
                attribText = (TextView)view.findViewById(R.id.tvProductColorSize);
                titleText = (TextView)view.findViewById(R.id.tvProductTitle);
                sizeNumText = (TextView)view.findViewById(R.id.tvSizeNums);
                decreaseButton = (Button)view.findViewById(R.id.btnNumsDes);
                increaseButton = (Button)view.findViewById(R.id.btnNumsAdd);
            }
        }

        /**
         * The list is kept by reference, not copied; the activity passes its own products list
         * here.
         */
        RefundProductAdapter(Context context, List data) {
            this.context = context;
            this.data = data;
        }


        public void setOnItemActionListener(OnItemActionListener listener) {
            this.listener = listener;
        }

        /**
         * Swaps in a new list and redraws. After this call, data no longer points to the
         * activity's products list.
         */
        public void updateData(ArrayList data) {
            this.data = data;
            this.notifyDataSetChanged();
        }

        @Override
        @NonNull
        public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return createItemHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(@NonNull RefundProductSelActivity.RefundProductAdapter.ProductViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return getDataCount();
        }

        @NonNull
        public ProductViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_refund_product, parent, false);
            return new ProductViewHolder(view);
        }

        /**
         * Fills one card from its map and attaches that row's click handlers. Each handler
         * captures this row's map, so a click edits the map the card was last bound to.
         */
        public void bindItem(@NonNull ProductViewHolder holder, final int position) {
            final Map item = getItem(position);
            if (item != null) {
                // The header part of the card is shown only on rows marked "isFirst" = "1".
                holder.topView.setVisibility(item.get("isFirst").equals("1") ? View.VISIBLE : View.GONE);
                GlideUtils.loadImage(context, (String) item.get("image"), holder.productImage);
                holder.titleText.setText(item.get("title").toString());
                holder.attribText.setText(item.get("attribVal").toString());
                // Shows the working quantity, not the confirmed one.
                holder.sizeNumText.setText(item.get("didSelectNum").toString());
                holder.selectCheck.setSelected(item.get("didSelect").equals("1"));
                int idItemCount = 0;
                int idProductCount = 0;
                // Totals over every row with the same id. For example, three rows with id A and
                // nums 2, 1 and 3 give an item count of 3 and a unit count of 6 in the row label.
                for (int i = 0; i < products.size(); i++) {
                    if(products.get(i).get("id").equals(item.get("id"))){
                        idItemCount++;
                        idProductCount+=CommonUtils.toIntOrZero(products.get(i).get("nums").toString());
                    }
                }
                holder.countText.setText(String.format(getString(R.string.OrderList_ProductNums), idItemCount, idProductCount));
                // The group icon appears checked when every selectable row with this id is
                // selected. It is made INVISIBLE, which keeps its space in the layout, when no row
                // with this id can be selected.
                holder.checkIcon.setSelected(isIdFullySelected((String) item.get("id")));
                holder.checkIcon.setVisibility(isUnselectable((String) item.get("id")) ? View.INVISIBLE : View.VISIBLE);
                // Non-returnable rows hide their own check box but still show their card.
                holder.selectCheck.setVisibility(item.get("canSelect").equals("1")?View.VISIBLE:View.INVISIBLE);

                holder.sizeNumText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog's limit is the row's "nums", and its starting value is the
                        // confirmed "haveSelectNum", not the number currently shown.
                        showCountDialog((TextView)v,item.get("nums").toString(),item.get("haveSelectNum").toString(),item);
                    }
                });
                holder.selectCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips only this row. The view state is set directly, and
                        // refreshSelection then rebinds every card so the group and select-all
                        // icons follow.
                        boolean selected = item.get("didSelect").equals("1");
                        item.put("didSelect",selected ? "0" : "1");
                        v.setSelected(!selected);
                        refreshSelection();
                    }
                });
                holder.checkIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Group toggle: if every selectable row sharing this id is selected, they
                        // are all cleared, otherwise they are all selected.
                        boolean selected = isIdFullySelected((String) item.get("id"));
                        for(int i =0;i<data.size();i++){
                            Map data1 = (Map)data.get(i);
                            if ((data1.get("id").equals(item.get("id")))&&data1.get("canSelect").equals("1")){
                                //只有能退货的才进行全选操作
                                data1.put("didSelect",selected ? "0" : "1");
                            }
                        }
                        refreshSelection();
                    }
                });
                holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The quantity cannot go below 1. At 1 or less, a toast is shown and the
                        // map is left unchanged.
                        int num = CommonUtils.toIntOrZero(item.get("didSelectNum").toString());
                        if(num<=1){
                            CommonUtils.showToast(RefundProductSelActivity.this,getString(R.string.RefundGoods_NumsMinErr));
                        }else{
                            num--;
                            item.put("didSelectNum",String.valueOf(num));
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
                holder.increaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int num = CommonUtils.toIntOrZero(item.get("didSelectNum").toString());
                        int maxNum = CommonUtils.toIntOrZero(item.get("nums").toString());
                        // Increments first, then compares. For example, with nums 3 and
                        // didSelectNum 3, num becomes 4, which is over the limit, so the stored 3
                        // stays and an error toast appears.
                        num++;
                        if(num>maxNum){
                            CommonUtils.showToast(RefundProductSelActivity.this,getString(R.string.RefundGoods_NumsMaxErr));
                        }else{
                            item.put("didSelectNum",String.valueOf(num));
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }else{
                Log.i("error","error postion = "+position);
            }
        }


        public int getDataCount() {
            return data.size();
        }

        /**
         * Callers must pass a position inside the list; the cast assumes every element is a Map.
         */
        Map getItem(int position) {
            return (Map)data.get(position);
        }

        /**
         * Returns true when no row with this id has "canSelect" = "1", including when no row has
         * the id at all.
         */
        boolean isUnselectable(String id){
            for(int i =0;i<data.size();i++){
                Map data1 = (Map)data.get(i);
                if ((data1.get("id").equals(id))&&data1.get("canSelect").equals("1")){
                    //如果有一个是可以退货的，那么全选按钮则显示
                    return false;
                }
            }
            return true;
        }
        /**
         * Returns false as soon as one selectable row with this id is unselected. Non-selectable
         * rows never count against it.
         */
        boolean isIdFullySelected(String id){
            for(int i =0;i<data.size();i++){
                Map data1 = (Map)data.get(i);
                if ((data1.get("id").equals(id))&&data1.get("didSelect").equals("0")&&data1.get("canSelect").equals("1")){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Opens an editor for one row's refund quantity, limited to 1 through maxCountStr. On a valid
     * OK it writes "didSelectNum" and updates the tapped TextView directly, without notifying the
     * adapter. The TextView's text must parse as an integer or Integer.parseInt throws.
     */
    public void showCountDialog(final TextView textView, String maxCountStr, final String haveSelectStr,final Map item) {
        String currentCountStr = textView.getText().toString();
        int currentCount = Integer.parseInt(currentCountStr);
        final int maxCount = CommonUtils.toIntOrZero(maxCountStr);
        final int selectedCount = CommonUtils.toIntOrZero(haveSelectStr);
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_product_count, null);
        final EditText edtBuyNums = (EditText) view.findViewById(R.id.edtBuyNums);
        final ImageView btnAddNums = (ImageView) view.findViewById(R.id.btnAddNums);
        final ImageView btnDesNums = (ImageView) view.findViewById(R.id.btnDesNums);
        TextView tv_title = (TextView)view.findViewById(R.id.tv_product_count);
        tv_title.setText(String.format(getString(R.string.RefundGoods_EditCountTitle),maxCount));

        final AlertDialog alertDialog = new AlertDialog.Builder(RefundProductSelActivity.this).create();
        alertDialog.setView(view);
        Button btnOk = (Button) (view.findViewById(R.id.btnOk));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = CommonUtils.toIntOrZero(edtBuyNums.getText().toString());
                // The checks run in order: equal to the confirmed count, then above the limit,
                // then below 1. With limit 5 and confirmed count 2, entering 2 shows the no-change
                // message, 7 resets the field to 5, and 0 resets it to 1.
                if(count==selectedCount){
                    Toast.makeText(RefundProductSelActivity.this,getString(R.string.ShoppingCart_NoChangeErr),Toast.LENGTH_SHORT).show();
                }else if (count > maxCount) {
                    Toast.makeText(RefundProductSelActivity.this,getString(R.string.ShoppingCart_MaxInputErr),Toast.LENGTH_SHORT).show();
                    edtBuyNums.setText(String.valueOf(maxCount));
                    edtBuyNums.setSelection(edtBuyNums.length());
                    btnAddNums.setEnabled(false);
                    // Decrease stays enabled only when the limit itself is above 1.
                    btnDesNums.setEnabled(maxCount > 1);
                } else if (count < 1) {
                    Toast.makeText(RefundProductSelActivity.this,getString(R.string.ShoppingCart_MinInputErr),Toast.LENGTH_SHORT).show();
                    edtBuyNums.setText(String.valueOf(1));
                    edtBuyNums.setSelection(edtBuyNums.length());
                    btnAddNums.setEnabled(1 < maxCount);
                    btnDesNums.setEnabled(false);
                } else {
                    // Only an accepted value reaches the map. Every rejected value leaves the
                    // dialog open with a corrected field for the user to confirm again.
                    item.put("didSelectNum",String.valueOf(count));
                    textView.setText(String.valueOf(count));
                    alertDialog.cancel();
                }
            }
        });
        Button btnCancel = (Button) (view.findViewById(R.id.btnCancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        btnAddNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = CommonUtils.toIntOrZero(edtBuyNums.getText().toString());
                // Clamps at the limit. For example, with limit 3 and field 2, the field becomes 3
                // and the add button is disabled.
                if (count >= maxCount) {
                    count = maxCount;
                } else {
                    count++;
                }
                edtBuyNums.setText(String.valueOf(count));
                edtBuyNums.setSelection(edtBuyNums.length());
                btnAddNums.setEnabled(count < maxCount);
                btnDesNums.setEnabled(count > 1);
            }
        });
        btnDesNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = CommonUtils.toIntOrZero(edtBuyNums.getText().toString());
                // At or below 1 the text is left as typed, and only the button states are
                // recomputed as if the value were 1.
                if (count <= 1) {
                    count = 1;
                } else {
                    count--;
                    edtBuyNums.setText(String.valueOf(count));
                    edtBuyNums.setSelection(edtBuyNums.length());
                }
                btnAddNums.setEnabled(count < maxCount);
                btnDesNums.setEnabled(count > 1);
            }
        });
        // The starting state uses the confirmed count. For example, with confirmed count 1 and
        // limit 4, add is enabled and decrease is disabled.
        edtBuyNums.setText(String.valueOf(selectedCount));
        edtBuyNums.setSelection(edtBuyNums.length());
        btnAddNums.setEnabled(selectedCount < maxCount);
        btnDesNums.setEnabled(selectedCount > 1);
        alertDialog.show();
        CommonUtils.showKeyboard(edtBuyNums);
    }
}
