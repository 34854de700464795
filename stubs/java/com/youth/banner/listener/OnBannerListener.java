// Stand-in for the youth Banner 1.4.x com.youth.banner.listener.OnBannerListener (Banner 1.x is not
// served by Maven Central): told which image (from 0) was tapped.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
