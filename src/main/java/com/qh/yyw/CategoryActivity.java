/*
 * Shows a two-level category browser: a vertical list of top-level categories and a three-column
 * grid of the selected category's children. Data comes first from a stored getCategoryData.json
 * copy, if there is one, and then from a getCategoryData request. Each parsed CategoryBean
 * replaces categoryData, and showCategories rebuilds both adapters from it. Selection is kept as a
 * flag on the CategoryListBean entries that both adapters read. Tapping a top-level row moves the
 * flag and swaps the grid's list, and tapping a grid cell opens ProductListActivity for that child
 * of the flagged entry.
 */
package com.qh.yyw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.GridSpacingDecoration;
import com.qh.widget.MyActivity;
import com.qh.yyw.bean.CategoryBean;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends MyActivity
{
    /**
     * Spacer the height of the status bar, created on Lollipop and later and inserted as the first
     * child of layMain.
     */
    protected View statusBarView;
    /**
     * Replaced whole on every parse, whether from the stored file or a response; both adapters and
     * the click handlers read it through getCategoryList().
     */
    private CategoryBean categoryData;
    private RecyclerView mainRecycler;
    private MainCategoryAdapter mainAdapter;
    private RecyclerView subRecycler;
    private SubCategoryAdapter subAdapter;
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);

        // Insert a status-bar-sized spacer at the top of the layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (this.statusBarView == null)
            {
                this.statusBarView = new View(this);
                // Full screen width by status-bar height; inserting it at index 0 pushes the rest
                // of layMain below the bar.
                int width = CommonUtils.getScreenWidth(this);
                int statusBarHeight = CommonUtils.getStatusBarHeight(this);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, statusBarHeight);
                this.statusBarView.setLayoutParams(params);
                this.statusBarView.requestLayout();

                LinearLayout mainLayout = (LinearLayout)this.findViewById(R.id.layMain);
                mainLayout.addView(this.statusBarView, 0);
            }
        }

        this.showTitle(R.string.Title_Category);
        this.showCustomMenuTitle(null, null);
        this.mainRecycler = (RecyclerView) this.findViewById(R.id.rvMain);
        LinearLayoutManager linearManager = new LinearLayoutManager(this);
        linearManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.mainRecycler.setLayoutManager(linearManager);
        //添加分割线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.category_main_divider));
        this.mainRecycler.addItemDecoration(dividerItemDecoration);

        this.subRecycler = (RecyclerView) this.findViewById(R.id.rvSub);
        // Three columns, matching the span count given to GridSpacingDecoration, with an 8 dp gap
        // converted to pixels by dpToPx.
        GridLayoutManager gridManager = new GridLayoutManager(this, 3);
        this.subRecycler.setLayoutManager(gridManager);
        this.subRecycler.addItemDecoration(new GridSpacingDecoration(3, CommonUtils.dpToPx(this, 8), false));

        // The stored copy lets the lists show at once. A parse error is only printed, and the
        // network load below still runs.
        String json = CommonUtils.readInternalFile(this, "getCategoryData.json");
        if (json.length() > 0)
        {
            try
            {
                JSONObject obj = new JSONObject(json);
                this.categoryData = new Gson().fromJson(obj.getJSONObject("returnData").toString(), CategoryBean.class);
                this.showCategories();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // forceRefresh is true only when no stored copy was read: an empty file gives
        // json.length() == 0, so true. The same value is passed for both of request's flags.
        this.loadCategories(json.length() <= 0);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // Acts on MainActivity.current, not on this activity, and is skipped while that is null.
        if (MainActivity.current != null)
            CommonUtils.setStatusBarColor(MainActivity.current, Color.WHITE, false, true);
    }

    private void loadCategories(boolean forceRefresh)
    {
        HandlerThread handler = new HandlerThread(this);
        // Hooks the handler's loading display to layAll and layDispAll.
        handler.bindLoadingView((FrameLayout)this.findViewById(R.id.layAll), (LinearLayout)this.findViewById(R.id.layDispAll));
        handler.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject message) throws Exception {
                // A successful reply replaces the stored-copy data and rebuilds both lists; a
                // failure leaves whatever is already showing.
                categoryData = new Gson().fromJson(message.getJSONObject("returnData").toString(), CategoryBean.class);
                showCategories();
            }

            @Override
            public void onFailure(int status, int code, String errorDesc) {
            }
        });

        JSONObject param = new JSONObject();
        try {
            param.put("userName", Constants.userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.request(forceRefresh, forceRefresh, "getCategoryData", param.toString());
    }

    /**
     * Rebuilds both lists from categoryData. It runs for the stored copy
     * and again after each successful response. Selection lives in each item's flag. With an empty
     * category list no grid adapter is created, and the grid keeps whatever it had.
     */
    private void showCategories()
    {
        // A new adapter is made on each call and wraps the bean's own list, so later flag changes
        // reach it through notifyDataSetChanged.
        this.mainAdapter = new MainCategoryAdapter(this, categoryData.getCategoryList());

        //设置分类列表
        this.mainRecycler.setAdapter(this.mainAdapter);
        this.mainAdapter.setOnItemClickListener(new MainCategoryAdapter.MainItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Moves the single selection to the tapped row: tapping position 2 of four entries
                // leaves the flags false, false, true, false.
                for (int i = 0; i < categoryData.getCategoryList().size(); i++) {
                    if (i == position) {
                        categoryData.getCategoryList().get(i).setFlag(true);
                    } else {
                        categoryData.getCategoryList().get(i).setFlag(false);
                    }
                }
                mainAdapter.notifyDataSetChanged();
                // The grid adapter keeps its object and gets the tapped entry's children put into
                // its list. subAdapter exists here because rows only exist when the list has
                // entries, and that is when it was created.
                subAdapter.subItems = categoryData.getCategoryList().get(position).getChildren();
                subAdapter.notifyDataSetChanged();
            }
        });

        // With no entries there is no first item to select, so both the flag and the grid setup
        // are skipped.
        if (categoryData.getCategoryList().size() > 0)
        {
            // Each rebuild starts with the first entry selected and its children in the grid.
            categoryData.getCategoryList().get(0).setFlag(true);
            this.subAdapter = new SubCategoryAdapter(this, categoryData.getCategoryList().get(0).getChildren());

            //设置子级目录的列表
            this.subRecycler.setAdapter(subAdapter);
            this.subAdapter.setOnItemClickListener(new SubCategoryAdapter.SubItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Finds the flagged top-level entry and opens ProductListActivity for its
                    // child at the tapped position. The child's name is the title and its id the
                    // categoryId, with empty sellerId and inputKey and sort 0. The loop stops at
                    // the first flag.
                    for (int i = 0; i < categoryData.getCategoryList().size(); i++) {
                        if (categoryData.getCategoryList().get(i).isFlag()) {
                            Intent intent = new Intent(CategoryActivity.this, ProductListActivity.class);
                            intent.putExtra("title", categoryData.getCategoryList().get(i).getChildren().get(position).getName());
                            intent.putExtra("categoryId", categoryData.getCategoryList().get(i).getChildren().get(position).getId());
                            intent.putExtra("sellerId", "");
                            intent.putExtra("inputKey", "");
                            intent.putExtra("sort", 0);
                            startActivity(intent);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Lists the top-level categories and shows the flagged one as selected; it holds the list it
     * was given and reads flags from it at bind time.
     */
    public static class MainCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<CategoryBean.CategoryListBean> mainItems;

        private MainItemClickListener itemClickListener;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            this.bindMainItem((MainCategoryAdapter.MainViewHolder) holder, position);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return this.createMainViewHolder(parent, viewType);
        }

        MainCategoryAdapter(Context context, List<CategoryBean.CategoryListBean> mainItems) {
            this.context = context;
            this.mainItems = mainItems;
        }

        @NonNull
        public MainViewHolder createMainViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_category_main, parent, false);
            MainViewHolder holder = new MainViewHolder(view);

            return holder;
        }

        /**
         * Selected rows get the selected state and colorMain text and the others color33. Both
         * branches set the state because RecyclerView reuses holders across rows.
         */
        public void bindMainItem(@NonNull MainViewHolder holder, int position) {
            holder.nameText.setText(this.mainItems.get(position).getName());
            if (mainItems.get(position).isFlag()) {
                holder.itemView.setSelected(true);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.colorMain));
            } else {
                holder.itemView.setSelected(false);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.color33));
            }

            // The click listener is attached only if one was set before this row is bound.
            if (this.itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the row is tapped, not captured at bind time,
                        // so it matches the row's current place in the list.
                        int pos = holder.getAdapterPosition();
                        itemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return this.mainItems.size();
        }

        void setOnItemClickListener(MainItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public interface MainItemClickListener {
            void onItemClick(View view, int position);
        }

        class MainViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;

            MainViewHolder(View itemView) {
                super(itemView);
                this.nameText = (TextView) itemView.findViewById(R.id.tvNameMain);
            }
        }
    }

    /**
     * Grid of child categories; CategoryActivity writes subItems directly when another top-level
     * entry is tapped.
     */
    public static class SubCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<CategoryBean.CategoryListBean.ChildrenBean> subItems;

        private SubItemClickListener itemClickListener;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            this.bindSubItem((SubCategoryAdapter.SubViewHolder) holder, position);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return this.createSubViewHolder(parent, viewType);
        }

        SubCategoryAdapter(Context context, List<CategoryBean.CategoryListBean.ChildrenBean> subItems) {
            this.context = context;
            this.subItems = subItems;
        }

        @NonNull
        public SubViewHolder createSubViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_category_sub, parent, false);
            SubViewHolder holder = new SubViewHolder(view);

            return holder;
        }

        public void bindSubItem(@NonNull SubViewHolder holder, int position) {
            // Each cell shows the child's image, with default_category as the placeholder, and its
            // name.
            GlideUtils.loadImageWithPlaceholder(context, this.subItems.get(position).getImage(), R.mipmap.default_category, holder.image);
            holder.nameText.setText(this.subItems.get(position).getName());

            if (this.itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As in the top-level adapter, the position is read at tap time.
                        int pos = holder.getAdapterPosition();
                        itemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Counts whatever list subItems holds now, so a swapped list takes effect on the next
            // notifyDataSetChanged.
            return this.subItems.size();
        }

        void setOnItemClickListener(SubItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public interface SubItemClickListener {
            void onItemClick(View view, int position);
        }

        class SubViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            private ImageView image;

            SubViewHolder(View itemView) {
                super(itemView);

                this.image = (ImageView) itemView.findViewById(R.id.sdvSubImage);
                this.nameText = (TextView) itemView.findViewById(R.id.tvSubName);
            }
        }
    }
}
