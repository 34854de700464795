/*
 * Hosts the favorites list in a non-swipeable pager holding one product fragment, and runs that
 * fragment's edit mode from the title bar. The right title button toggles editing: it tells the
 * fragment through FavoriteFragmentCallback, swaps its own label and color, shows or hides the
 * bottom bar with select-all and delete, and locks or unlocks pager scrolling. The select-all box
 * and the delete button forward to the same callback. Public methods let the fragment leave edit
 * mode, sync the select-all box and enable or disable the edit button.
 */
package com.qh.yyw;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qh.widget.FragmentViewPagerAdapter;
import com.qh.widget.MyFragmentActivity;
import com.qh.widget.NoScrollViewPager;
import com.qh.yyw.fragment.FavoriteProductFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏主页面
 */
public class FavoriteFragmentActivity extends MyFragmentActivity implements View.OnClickListener {
    private static final int DEFAULT_INDEX = 0;
    private NoScrollViewPager viewPager;

    private List<TextView> tabTexts;

    private TextView rightText;
    private TextView titleText;
    private TextView subtitleText;

    private CheckBox selectAllCheck;

    /**
     * Tracks edit mode; it flips only after the UI has switched, so inside onClick it still holds
     * the old mode.
     */
    private Boolean editing = false;   // false:不可编辑，true:编辑
    /**
     * The product fragment, cast to the callback interface; title, select-all and delete clicks
     * all go to it.
     */
    private FavoriteFragmentCallback editCallback;
    private FavoriteFragmentCallback backupCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        showBackTitle(getString(R.string.Title_ProductFav));

        rightText = (TextView) findViewById(R.id.btnRightText);
        rightText.setText(getString(R.string.Favorite_TopBtnStatus1));
        rightText.setTextColor(getResources().getColor(R.color.color33));
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(this);

        selectAllCheck = (CheckBox) findViewById(R.id.chkSelAll);
        selectAllCheck.setOnClickListener(this);

        Button btnDelProduct = (Button) findViewById(R.id.btnDel);
        btnDelProduct.setOnClickListener(this);

        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);

        List fragments = new ArrayList<>();
        FavoriteProductFragment productFragment = new FavoriteProductFragment();
        // The cast needs FavoriteProductFragment to implement FavoriteFragmentCallback; otherwise
        // onCreate throws ClassCastException.
        editCallback = (FavoriteFragmentCallback) productFragment;
        fragments.add(productFragment);
        new FragmentViewPagerAdapter(getSupportFragmentManager(), viewPager, fragments);
        // Keeps every fragment alive off screen; with one fragment the limit is 1.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTitleBack:
                finish();
                break;
            case R.id.btnRightText:
                // The fragment is told the new mode, the opposite of editing, before the UI is
                // updated.
                editCallback.setEditMode(!editing);
                if (!editing) {
                    rightText.setText(getString(R.string.Favorite_TopBtnStatus2));
                    rightText.setTextColor(getResources().getColor(R.color.colorMain));
                    rightText.setBackground(null);
                    setBottomBarVisible(true);
                    // Pager swiping is locked while editing and unlocked when editing ends.
                    viewPager.setNoScroll(true);
                } else {
                    rightText.setText(getString(R.string.Favorite_TopBtnStatus1));
                    rightText.setTextColor(getResources().getColor(R.color.color33));
                    setBottomBarVisible(false);
                    viewPager.setNoScroll(false);
                }
                editing = !editing;
                break;
            case R.id.chkSelAll:
                // Forwards the box's state after the click has already toggled it.
                editCallback.setAllSelected(selectAllCheck.isChecked());
                break;
            case R.id.btnDel:
                editCallback.deleteSelected();
                break;
        }
    }

    /**
     * 设置底部删除操作栏可见
     *
     * @param visible visible
     */
    public void setBottomBarVisible(Boolean visible) {
        if (visible) {
            findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
            // Hiding the bar also unchecks select-all, so the next edit session starts unchecked.
            selectAllCheck.setChecked(false);
        }
    }

    /**
     * Leaves edit mode from outside the title button: resets the flag, the button's label and
     * color, and the bottom bar, without calling back into the fragment.
     */
    public void onFavoriteChanged() {
        editing = false;
        rightText.setText(getString(R.string.Favorite_TopBtnStatus1));
        rightText.setTextColor(getResources().getColor(R.color.color33));
        setBottomBarVisible(false);
    }

    /**
     * 设置全选checkbox，状态
     *
     * @param is_selected
     */
    public void setSelectAll(Boolean is_selected) {
        selectAllCheck.setChecked(is_selected);
    }

    /**
     * Same as setSelectAll, but takes a primitive boolean.
     */
    public void setAllSelectedChecked(boolean checked) {
        setSelectAll(checked);
    }

    /** 编辑按钮可用 */
    public void setEditEnabled(boolean enabled) {
        // Only enables or disables the title button; its label and the current mode stay as they
        // are.
        rightText.setEnabled(enabled);
    }

    /**
     * The activity calls these three methods from its click handler to pass edit mode, select-all
     * and delete to the fragment.
     */
    public interface FavoriteFragmentCallback {
        void deleteSelected();

        void setEditMode(boolean t);

        void setAllSelected(boolean t);
    }
}
