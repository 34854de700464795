/*
 * Keeps a clear icon in the right compound-drawable slot whenever the field has text. init sizes
 * the icon and attaches a TextWatcher, and each text change re-runs showDelIcon. onTouchEvent
 * treats a finger lift over the right padding strip as a tap on the icon and empties the field,
 * which fires the watcher and removes the icon.
 */
package com.qh.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/** An EditText with a delete icon at its right end while it holds text; a tap on it clears the text. */
public class EditTextWithDel extends EditText {
    private Drawable delIcon;

    public EditTextWithDel(Context context) {
        super(context);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        delIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Icon side is 1.2 times the text size, e.g. 20 px text gives a 24 px icon; setBounds is
        // needed because setCompoundDrawables uses the drawable's own bounds.
        int size = (int) (getTextSize() * 1.2f);
        delIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showDelIcon();
            }
        });
        // Text set from XML arrives in the super constructor before the watcher exists, so this
        // call shows the icon for it.
        showDelIcon();
    }

    private void showDelIcon() {
        Drawable[] d = getCompoundDrawables();
        // The left, top and bottom drawables are kept; only the right slot changes.
        setCompoundDrawables(d[0], d[1], length() > 0 ? delIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getTotalPaddingRight includes the right drawable's width, so the hit area runs from the
        // icon's left edge to the view's right edge; the drawable check skips empty fields.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
