/*
 * Fades a host view's background drawable in step with a NotifyingScrollView's vertical scroll. It
 * maps scroll distance over maxScroll onto alpha with a cosine ease and adds baseAlpha. While
 * fading is set, alpha values are recorded but not applied, and the last one is applied once
 * fading is cleared. Each applied value is reported to the optional AlphaChangeListener together
 * with the 255 maximum.
 */
package com.qh.widget;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class DrawableFader {
	private static final int MAX_ALPHA = 255;

	private Drawable drawable;
	private int alpha;
	private ViewGroup	host;
	private int baseAlpha;// 基础alpha值
	private int maxScroll;//滑动最大值
	private AlphaChangeListener alphaListener;

	// 是否正在使用fading
	private boolean fading = false;

	public DrawableFader(ViewGroup host, Drawable drawable, NotifyingScrollView view) {
		this.host = host;
		// host must be assigned first, because setDrawable installs the drawable as its
		// background; alpha is still 0 at this point.
		setDrawable(drawable, true);
		view.setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(ScrollView who, int l, int scrollY, int oldl, int oldt) {
				// Clamps scrollY into 0..maxScroll: with maxScroll 200, a scroll of 300 gives 200
				// and an overscroll of -10 gives 0.
				updateFadeForScroll(maxScroll, -Math.min(Math.max(-scrollY, -maxScroll), 0));
			}
		});
	}

	/**
	 * 更新滑动过程中的fade
	 */
	private void updateFadeForScroll(int scrollRange, int scrollY) {
		float value = (float) scrollY / scrollRange;
		if (value > 1) {
			value = 1f;
		}
		// Cosine ease: value 0 gives 0, 0.5 gives 127 and 1 gives 255, so the fade changes slowly
		// at both ends.
		int alpha = (int) ((1f - (float) Math.cos(value * Math.PI)) * 255f * 0.5f);
		alpha += baseAlpha;
		applyAlpha(alpha);
	}

	public void setDrawable(Drawable drawable, boolean notify) {
		// mutate() gives this drawable its own state, so alpha changes do not reach other
		// drawables loaded from the same resource.
		this.drawable = notify ? drawable.mutate() : drawable;
		host.setBackgroundDrawable(this.drawable);
		applyAlpha(alpha);// notify on the first alpha
	}

	/**
	 * 设置alpha
	 */
	public void applyAlpha(int alpha) {
		if (drawable == null) return;
		if (!fading) {
			drawable.setAlpha(alpha);
			if (host != null) {
				if (alphaListener != null) {
					alphaListener.onAlphaChanged(alpha, MAX_ALPHA);
				}
				if (host.getBackground() != null) {
					// The drawable itself gets the raw sum, which can exceed 255 once baseAlpha is
					// added; the host background is capped at 255.
					host.getBackground().setAlpha(alpha <= MAX_ALPHA ? alpha : MAX_ALPHA);
				}
			}
		}
		this.alpha = alpha;
	}

	/**
	 * 设置最大滑动距离
	 * @param maxScroll 最大滑动距离
	 */
	public void setMaxScroll(int maxScroll) {
		this.maxScroll = maxScroll;
	}

	public int getAlpha() {
		return alpha;
	}

	/**
	 * 设置基础alpha
	 * @param alpha 基础alpha值
	 */
	public void setBaseAlpha(int alpha) {
		this.baseAlpha = alpha;
		this.alpha = baseAlpha;
		applyAlpha(this.alpha);
	}

	public void setFading(boolean fading) {
		boolean doNotify = (this.fading != fading) && !fading;
		this.fading = fading;
		if (doNotify) applyAlpha(alpha);// notify only when fading completes
	}

	public boolean isFading() {
		return fading;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setAlphaListener(AlphaChangeListener listener) {
		this.alphaListener = listener;
	}

	public static interface AlphaChangeListener {
		public void onAlphaChanged(int alpha, int maxAlpha);
	}
}
