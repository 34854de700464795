// Stand-in for the youth Banner 1.4.x com.youth.banner.loader.ImageLoader (Banner 1.x is not served
// by Maven Central): the app's way of putting one banner image into its ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
