/*
 * Loads images into ImageViews through Glide 3: plain URL loads, URL loads with a placeholder, and
 * circular loads from a URL or a drawable resource. The two circular loaders only build a bitmap
 * request and hand it to intoCircle. intoCircle center-crops the image and wraps the decoded
 * bitmap in a circular drawable before it reaches the view.
 */
package com.qh.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * 图片加载（Glide 3）
 */
public class GlideUtils {

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadImageWithPlaceholder(Context context, String url, int placeholderRes, ImageView imageView) {
        // The same resource serves as the placeholder while loading and as the error image, so a
        // failed load leaves the placeholder showing.
        Glide.with(context).load(url).placeholder(placeholderRes).error(placeholderRes).into(imageView);
    }

    public static void loadCircleImage(Context context, String url, ImageView imageView) {
        intoCircle(context, Glide.with(context).load(url).asBitmap(), imageView);
    }

    public static void loadCircleResImage(Context context, int resId, ImageView imageView) {
        intoCircle(context, Glide.with(context).load(resId).asBitmap(), imageView);
    }

    private static void intoCircle(final Context context, BitmapRequestBuilder<?, Bitmap> request, final ImageView imageView) {
        // setResource is overridden so the view gets the circular drawable rather than the raw
        // bitmap; the context supplies the Resources the drawable is built with.
        request.centerCrop().into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circle.setCircular(true);
                imageView.setImageDrawable(circle);
            }
        });
    }
}
