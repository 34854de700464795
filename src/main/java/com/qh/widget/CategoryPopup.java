/*
 * Shows the category list as a full-width popup with a two-column grid, and colours the entry
 * whose "id" equals selectedId differently from the rest. A tap on a cell goes from the adapter's
 * per-row click handler to the OnCategoryClickListener set in initView. That listener dismisses
 * the popup and hands the tapped category map to the OnCategorySelectedListener. The popup and its
 * adapter hold the same categories list, so the index a tap reports is looked up in the list the
 * grid shows. The selection listener is read at tap time, so it may be set after construction.
 */
package com.qh.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

/**
 * 点击分类 展示的popup
 */
public class CategoryPopup extends PopupWindow{
	private OnCategorySelectedListener listener;
	/**
	 * Compared with each category's "id" value during binding; it must not be null, because
	 * bindCategoryHolder calls equals on it.
	 */
	private String selectedId = "";
	/**
	 * Each element is cast to Map when bound or tapped, and its "name" value must be non-null for
	 * binding.
	 */
	private List categories;
	private Context context;

	public CategoryPopup(Context context, List categories){
		super(context);
		this.context = context;
		this.categories = categories;
		// In both constructors, initView reads context and categories, so both are assigned before
		// it runs.
		initView();
	}

	/** 默认选中项 **/
	public CategoryPopup(Context context, List categories, String selectedId){
		super(context);
		this.context = context;
		this.categories = categories;
		this.selectedId = selectedId;
		initView();
	}

	/** 设置popwindow选中监听 */
	public void setOnCategorySelectedListener(OnCategorySelectedListener listener){
		this.listener = listener;
	}

	private void initView(){
		View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_fav_category, null);
		setContentView(contentView);
		setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
		CategoryAdapter adapter = new CategoryAdapter(context, categories);
		adapter.setItemClickListener(new OnCategoryClickListener() {
			@Override
			public void onItemClick(View view, int pos) {
				// The popup is closed before the callback runs, so the listener sees it already
				// dismissed.
				dismiss();
				if(listener != null){
					Map map = (Map) categories.get(pos);
					listener.onCategorySelected(map);
				}
			}
		});
		recyclerView.setAdapter(adapter);
		setFocusable(true);
		setBackgroundDrawable(null);
	}

	public class CategoryAdapter extends RecyclerView.Adapter{
		private Context context;
		private List categories;
		private boolean bound;
		private LayoutInflater inflater;
		private OnCategoryClickListener itemClickListener;

		CategoryAdapter(Context context, List categories){
			this.context = context;
			this.bound = false;
			this.categories = categories;
			inflater = LayoutInflater.from(context);
		}

		void setItemClickListener(OnCategoryClickListener listener){
			this.itemClickListener = listener;
		}

		@NonNull
		public CategoryViewHolder createCategoryHolder(@NonNull ViewGroup parent, int viewType){
			View view = inflater.inflate(R.layout.item_fav_category_popwindow, parent, false);
			return new CategoryViewHolder(view);
		}

		public void bindCategoryHolder(@NonNull CategoryViewHolder holder, int position){
			if(holder == null){
				return;
			}
			// initView sets the click listener before setAdapter, so every row gets a click
			// handler when it is bound.
			if(itemClickListener != null){
				bindItemClick(holder);
			}
			Map map = (Map) categories.get(position);
			holder.nameView.setText(map.get("name").toString());
			// equals on the raw map value matches only when the id is a String with the same text.
			if(selectedId.equals(map.get("id"))){
				holder.nameView.setTextColor(context.getResources().getColor(R.color.colorMain));
			}else{
				holder.nameView.setTextColor(context.getResources().getColor(R.color.color33));
			}
		}

		@Override
		public int getItemCount(){
			return categories.size();
		}

		private void bindItemClick(RecyclerView.ViewHolder holder){
			holder.itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The position is read at click time rather than captured at bind time, so a
					// recycled row reports the item it currently shows.
					int position = holder.getAdapterPosition();
					itemClickListener.onItemClick(holder.itemView, position);
				}
			});
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position){
			// The cast holds because onCreateViewHolder only creates CategoryViewHolder instances.
			bindCategoryHolder((CategoryViewHolder) holder, position);
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
			return createCategoryHolder(parent, viewType);
		}

		class CategoryViewHolder extends RecyclerView.ViewHolder{
			TextView nameView;

			public CategoryViewHolder(View itemView){
				super(itemView);
				nameView = itemView.findViewById(R.id.tv_categoryName);
			}
		}
	}

	@Override
	public void showAsDropDown(View anchor){
		super.showAsDropDown(anchor);
	}

	public interface OnCategoryClickListener{
		void onItemClick(View view, int pos);
	}

	public interface OnCategorySelectedListener{
		void onCategorySelected(Map category);
	}
}
