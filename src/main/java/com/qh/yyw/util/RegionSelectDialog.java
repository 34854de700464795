/*
 * Shows a bottom-anchored dialog where the user picks a province, then a city, then a district if
 * the city has any, from three lists filled by the "getCountryProvince", "getProvinceCity" and
 * "getCityRegion" requests. One ListView and one adapter serve all three tabs: switchTab points
 * the adapter at the level's list and slides an indicator image under the active tab. Tapping an
 * item resets the ids and names of the levels below it and loads the next level. The three ids,
 * the three names, tabIndex and selectionValid are shared by the click handlers, the loaders and
 * the adapter's bindItem, which highlights the row whose id matches the current level's id. The OK
 * button passes a dash-joined name and the three ids to the listener only while selectionValid is
 * true.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MapListAdapter;
import com.qh.yyw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作用：地区选择对话框
 */
public class RegionSelectDialog extends Dialog implements View.OnClickListener {
    /**
     * Called from the OK button: regionName is "province-city" or "province-city-district", and
     * regionId is empty after the user taps a city with no districts.
     */
    public interface RegionSelectListener {
        void onRegionPicked(String regionName, String provinceId, String cityId, String regionId);
    }

    private RegionSelectListener listener;
    private RegionAdapter adapter;
    private ListView listView;
    private ImageView switchImage;
    private Context context;
    private View rootView;
    private TextView cityTab;
    private TextView regionTab;
    private int tabIndex = 0;              //页签索引：0-省份 1-城市 2-区县
    /**
     * Every item tap clears this first. It is set again by tapping a district, by tapping a city
     * whose nums is 0, or by the loaders when a preset city has no districts or a preset district
     * is found.
     */
    private boolean selectionValid = false;//标识：当前选择是否完整

    /**
     * Created once and never reassigned, only cleared or appended to, so the adapter can keep
     * holding the same list across tab switches and loader updates.
     */
    private List<Map<String, String>> provinces;
    private List<Map<String, String>> cities;
    private List<Map<String, String>> regions;

    /**
     * The ids come from the constructor and are checked with length() and equals, so they must not
     * be null; pass "" for no choice. Names start empty and are filled when a loader finds the
     * matching id or the user taps an item.
     */
    private String provinceId, provinceName = "";
    private String cityId, cityName = "";
    private String regionId, regionName = "";

    /**
     * Wires the three tabs to switchTab through their tags, then loads the provinces and, if a
     * province id was given, that province's cities, so a dialog opened with an existing choice
     * starts with it preset and highlighted.
     */
    @SuppressLint("InflateParams")
    public RegionSelectDialog(Context context, String provinceId, String cityId, String regionId, RegionSelectListener listener) {
        super(context, R.style.Dialog);
        this.context = context;
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.dialog_select_region, null);

        this.provinceId = provinceId;
        this.cityId = cityId;
        this.regionId = regionId;
        this.listener = listener;

        setContentView(rootView);
        listView = rootView.findViewById(R.id.lvList);
        switchImage = rootView.findViewById(R.id.imgSwitch);

        TextView provinceButton = rootView.findViewById(R.id.btnSelProvince);
        // The tag is the tab index that onClick reads back, so it must match the tabIndex values
        // 0, 1 and 2 used everywhere else.
        provinceButton.setTag(0);
        provinceButton.setOnClickListener(this);

        cityTab = rootView.findViewById(R.id.btnSelCity);
        cityTab.setTag(1);
        cityTab.setOnClickListener(this);

        regionTab = rootView.findViewById(R.id.btnSelRegion);
        regionTab.setTag(2);
        regionTab.setOnClickListener(this);

        TextView okBtn = rootView.findViewById(R.id.btnSelOk);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks OK until a full path is chosen; after only a province tap, for example,
                // selectionValid is false and a toast is shown.
                if (!selectionValid) {
                    CommonUtils.showToast(RegionSelectDialog.this.context, RegionSelectDialog.this.context.getString(R.string.AddressSel_SelErrHint));
                    return;
                }

                // Example: provinceName "A" and cityName "B" with an empty regionName give "A-B";
                // with regionName "C" the result is "A-B-C".
                String fullRegion = provinceName + "-" + cityName;
                if (regionName.length() > 0)
                    fullRegion += "-" + regionName;

                RegionSelectDialog.this.listener.onRegionPicked(fullRegion, RegionSelectDialog.this.provinceId,
                        RegionSelectDialog.this.cityId, RegionSelectDialog.this.regionId);

                RegionSelectDialog.this.dismiss();
            }
        });

        provinces = new ArrayList<>();
        cities = new ArrayList<>();
        regions = new ArrayList<>();

        // The adapter starts on the provinces list, which matches the initial tabIndex of 0.
        adapter = new RegionAdapter(context, provinces);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cleared before the branches so that only the district branch and the
                // city-without-districts branch can mark the choice complete.
                selectionValid = false;

                @SuppressWarnings("unchecked")
                Map<String, String> object = (Map<String, String>) parent.getItemAtPosition(position);

                if (tabIndex == 0) {
                    // Tapping the province that is already chosen does nothing, so the loaded
                    // cities and the lower choices are kept.
                    if (!object.get("id").equals(RegionSelectDialog.this.provinceId)) {
                        RegionSelectDialog.this.provinceId = object.get("id");
                        provinceName = object.get("name");

                        RegionSelectDialog.this.cityId = "";
                        cityName = "";
                        RegionSelectDialog.this.regionId = "";
                        regionName = "";

                        // The loaders append to the existing list, so the old province's cities
                        // must be removed before the new request.
                        cities.clear();

                        // Both lower tabs are hidden while the choice resets; the city tab is
                        // shown again just below, and the district tab only once a city with
                        // districts is picked.
                        cityTab.setVisibility(View.GONE);
                        regionTab.setVisibility(View.GONE);

                        loadCities(RegionSelectDialog.this.provinceId);

                        cityTab.setVisibility(View.VISIBLE);
                        switchTab(1);
                    }
                } else if (tabIndex == 1) {
                    if (!object.get("id").equals(RegionSelectDialog.this.cityId)) {
                        RegionSelectDialog.this.cityId = object.get("id");
                        cityName = object.get("name");

                        RegionSelectDialog.this.regionId = "";
                        regionName = "";

                        regions.clear();
                        regionTab.setVisibility(View.GONE);

                        // nums is the district count that loadCities stored as a string; a
                        // positive count means a district must still be chosen, otherwise the city
                        // completes the choice.
                        int nums = CommonUtils.toIntOrZero(object.get("nums"));

                        if (nums > 0) {
                            if (regions.size() <= 0) {
                                loadRegions(RegionSelectDialog.this.cityId);
                                regionTab.setVisibility(View.VISIBLE);
                            }

                            switchTab(2);
                        } else {
                            // The city is final here, so the choice is marked valid and the list
                            // is redrawn to move the highlight to the tapped city.
                            selectionValid = true;
                            RegionSelectDialog.this.cityId = object.get("id");

                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // On the district tab every tap completes the choice, including tapping the
                    // district that is already chosen.
                    selectionValid = true;
                    RegionSelectDialog.this.regionId = object.get("id");
                    regionName = object.get("name");

                    adapter.notifyDataSetChanged();
                }
            }
        });

        //弹窗像素设置
        Window window = getWindow();
        assert window != null;
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full screen width, fixed 330 dp height, anchored to the bottom; show() sets the width
        // again right before display.
        layoutParams.width = CommonUtils.getScreenWidth(context);
        layoutParams.height = CommonUtils.dpToPx(this.context, 330);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.BOTTOM);

        // Both requests are sent here while the dialog is on tab 0; the cities go into their own
        // list and appear once the user switches to tab 1.
        loadProvinces();

        if (this.provinceId.length() > 0)
            loadCities(this.provinceId);
    }

    @Override
    public void onClick(View view) {
        // The tag set in the constructor is the target tab; switching to a tab whose list has not
        // loaded yet shows an empty list.
        int index = (int) view.getTag();
        switchTab(index);
    }

    /**
     * 切换页签
     */
    private void switchTab(int index) {
        // Tabs are treated as 64 dp apart and the start offset comes from the old tabIndex, e.g.
        // going from tab 0 to tab 2 slides the indicator from 0 to 128 dp, converted to pixels.
        float left = CommonUtils.dpToPx(this.context, tabIndex * 64), right = CommonUtils.dpToPx(this.context, index * 64);

        TranslateAnimation transAnim = new TranslateAnimation(left, right, 0, 0);
        transAnim.setInterpolator(new LinearInterpolator());
        transAnim.setDuration(100);
        // fillAfter keeps the indicator at its end position, since the next animation starts from
        // the old tab's offset and not from the view's real place.
        transAnim.setFillAfter(true);
        this.switchImage.startAnimation(transAnim);

        if (index == 2) {
            // The adapter gets the same list object, so items added later by the loaders appear
            // when the loaders notify it.
            this.adapter.setData(regions);
        } else if (index == 1) {
            this.adapter.setData(cities);
        } else {
            this.adapter.setData(provinces);
        }

        this.adapter.notifyDataSetChanged();
        // Updated only after the animation offsets are computed from the old value, and before
        // scrollToSelected, which reads it to choose the id and list.
        this.tabIndex = index;

        scrollToSelected();
    }

    /**
     * 滚动到选中的项目
     */
    private void scrollToSelected() {
        // The position is the index of the current level's chosen id, falling back to 0 when the
        // id is empty or not in the list, e.g. an empty cityId on tab 1 gives position 0.
        String id;
        List<Map<String, String>> items;

        if (this.tabIndex == 2) {
            id = this.regionId;
            items = this.regions;
        } else if (this.tabIndex == 1) {
            id = this.cityId;
            items = this.cities;
        } else {
            id = this.provinceId;
            items = this.provinces;
        }

        int selIndex = 0;
        if (id.length() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).get("id").equals(id)) {
                    selIndex = i;
                    break;
                }
            }
        }
        final int position = selIndex;

        // The Handler posts to the current thread's looper and runs 100 ms later, after the data
        // change; the list is moved only when the target row is outside the visible range, so a
        // visible selection does not jump.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (listView.getFirstVisiblePosition() > position || listView.getLastVisiblePosition() < position)
                    listView.setSelection(position);
            }
        }, 100);
    }

    /**
     * Appends every province to provinces and recovers provinceName for a preset provinceId, so OK
     * can build the full name without the user tapping the province again.
     */
    private void loadProvinces() {
        HandlerThread loader = new HandlerThread(context);
        loader.bindLoadingView((FrameLayout) this.findViewById(R.id.layAll), (LinearLayout) this.findViewById(R.id.layDispAll));
        loader.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                JSONObject returnData = response.getJSONObject("returnData");

                // getString turns an array into its JSON text, so an empty array still passes and
                // just adds nothing; this check only stops an empty string value.
                if (returnData.getString("provinceList").length() > 0) {
                    JSONArray arrItems = returnData.getJSONArray("provinceList");

                    for (int i = 0; i < arrItems.length(); i++) {
                        JSONObject objItem = (JSONObject) arrItems.opt(i);
                        Map<String, String> itemData = new HashMap<>();
                        itemData.put("id", objItem.getString("id"));
                        itemData.put("name", objItem.getString("name"));

                        provinces.add(itemData);

                        if (provinceId.length() > 0 && itemData.get("id").equals(provinceId)) {
                            provinceName = itemData.get("name");
                        }
                    }

                    adapter.notifyDataSetChanged();
                    scrollToSelected();
                }
            }

            @Override
            public void onFailure(int errCode, int errSubCode, String msg) {
            }
        });

        loader.requestWithLoading(true, "getCountryProvince", "{}");
    }

    /**
     * Appends the given province's cities to cities; a user province tap clears the list before
     * calling this, and in the constructor the list is still new.
     */
    private void loadCities(String provinceId) {
        HandlerThread loader = new HandlerThread(context);
        loader.bindLoadingView((FrameLayout) this.findViewById(R.id.layAll), (LinearLayout) this.findViewById(R.id.layDispAll));
        loader.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                JSONObject returnData = response.getJSONObject("returnData");

                if (returnData.getString("cityList").length() > 0) {
                    JSONArray arrItems = returnData.getJSONArray("cityList");

                    for (int i = 0; i < arrItems.length(); i++) {
                        JSONObject objItem = (JSONObject) arrItems.opt(i);
                        Map<String, String> itemData = new HashMap<>();
                        itemData.put("id", objItem.getString("id"));
                        itemData.put("name", objItem.getString("name"));
                        // Stored as a string because the item maps hold only strings; the city tap
                        // handler converts it back to a number.
                        itemData.put("nums", "" + objItem.getInt("nums"));

                        cities.add(itemData);

                        if (cityId.length() > 0 && itemData.get("id").equals(cityId)) {
                            cityName = itemData.get("name");

                            // A preset city completes the choice only when it has no districts;
                            // with districts, a district still has to be found or picked.
                            selectionValid = objItem.getInt("nums") == 0;
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                // The city tab is shown on success even if cityList was empty.
                cityTab.setVisibility(View.VISIBLE);

                // For a preset city with districts, its districts are fetched so a preset regionId
                // can be matched and the district tab shown; after a province tap cityId has been
                // reset to "", so this is skipped unless a city was tapped before the response
                // arrived.
                if (!selectionValid && cityId.length() > 0) {
                    loadRegions(cityId);
                }
            }

            @Override
            public void onFailure(int errCode, int errSubCode, String msg) {
            }
        });

        // If put throws, the catch only prints the stack trace and the request is still sent.
        JSONObject params = new JSONObject();
        try {
            params.put("provinceId", provinceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loader.requestWithLoading(true, "getProvinceCity", params.toString());
    }

    /**
     * Appends the given city's districts to regions; a district whose id matches regionId
     * completes the choice and supplies regionName.
     */
    private void loadRegions(String cityId) {
        HandlerThread loader = new HandlerThread(context);
        loader.bindLoadingView((FrameLayout) this.findViewById(R.id.layAll), (LinearLayout) this.findViewById(R.id.layDispAll));
        loader.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                JSONObject returnData = response.getJSONObject("returnData");

                if (returnData.getString("regionList").length() > 0) {
                    JSONArray arrItems = returnData.getJSONArray("regionList");

                    for (int i = 0; i < arrItems.length(); i++) {
                        JSONObject objItem = (JSONObject) arrItems.opt(i);
                        Map<String, String> itemData = new HashMap<>();
                        itemData.put("id", objItem.getString("id"));
                        itemData.put("name", objItem.getString("name"));

                        regions.add(itemData);

                        if (regionId.length() > 0 && itemData.get("id").equals(regionId)) {
                            selectionValid = true;
                            regionName = itemData.get("name");
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                // The district tab is shown on success even if regionList was empty.
                regionTab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int errCode, int errSubCode, String msg) {
            }
        });

        JSONObject params = new JSONObject();
        try {
            params.put("cityId", cityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loader.requestWithLoading(true, "getCityRegion", params.toString());
    }

    @Override
    public void show() {
        if (getWindow() != null) {
            // Sets the width to the screen width again right before display, using the same
            // attributes object as the constructor.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = CommonUtils.getScreenWidth(context);
            getWindow().setAttributes(layoutParams);
        }

        super.show();
    }

    @Override
    protected void onStart() {
        // The slide-in animation is played on the content view each time the dialog starts.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        rootView.startAnimation(animation);

        super.onStart();
    }

    /**
     * Shows whichever level list switchTab hands it and reads the dialog's tabIndex and ids
     * directly, so a redraw always highlights the current level's choice.
     */
    private class RegionAdapter extends MapListAdapter {
        RegionAdapter(Context ctx, List<Map<String, String>> objects) {
            super(ctx, objects);
        }

        /**
         * Only swaps the list reference; the caller must then call notifyDataSetChanged, as
         * switchTab does.
         */
        private void setData(List<Map<String, String>> items) {
            this.items = items;
        }

        private void bindItem(ViewHolder holder, int position) {
            TextView titleText = (TextView) holder.findView(R.id.tvTitle);
            titleText.setText(this.items.get(position).get("name"));

            // The id to highlight follows tabIndex: province on tab 0, city on tab 1, district on
            // tab 2. For example, a cityId of "12" on tab 1 highlights the city whose id is "12".
            String id = provinceId;
            if (tabIndex == 1) {
                id = cityId;
            }
            if (tabIndex == 2) {
                id = regionId;
            }
            if (this.items.get(position).get("id").equals(id)) {
                Drawable selectDrawable = this.context.getResources().getDrawable(R.mipmap.icon_region_sel);
                selectDrawable.setBounds(0, 0, selectDrawable.getMinimumWidth(), selectDrawable.getMinimumHeight());
                titleText.setCompoundDrawables(null, null, selectDrawable, null);

                titleText.setTextColor(this.context.getResources().getColor(R.color.colorMain));
            } else {
                // Non-matching rows have their icon removed and their colour reset, so a reused
                // row view does not keep an old highlight.
                titleText.setCompoundDrawables(null, null, null, null);

                titleText.setTextColor(this.context.getResources().getColor(R.color.color33));
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            ViewHolder holder = ViewHolder.from(this.context, view, parent, R.layout.list_address_region);
            bindItem(holder, i);

            return holder.getRootView();
        }
    }
}
