// Stand-in for the youth Banner 1.4.x com.youth.banner.BannerConfig (Banner 1.x is not served by
// Maven Central): the indicator styles and positions that Banner.setBannerStyle / setIndicatorGravity take.
package com.youth.banner;

public class BannerConfig {
    public static final int NOT_INDICATOR = 0;
    public static final int CIRCLE_INDICATOR = 1;
    public static final int LEFT = 5;
    public static final int CENTER = 6;
    public static final int RIGHT = 7;
}
