/*
 * Image loader for the picture selector that sends every request through Glide, using one shared,
 * lazily created instance. Each method first checks that an activity context is still alive and
 * returns silently if it is not, because Glide.with rejects a destroyed activity.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bradarex.tingnaoai.R;
import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;

/**
 * PictureSelector 的图片加载引擎，由 Glide 加载。
 */
public class GlideEngine implements ImageEngine {

    private static GlideEngine instance;

    private GlideEngine() {
    }

    /**
     * The lock is taken only while the instance is still null, and the second check inside stops
     * two racing callers from each creating one.
     */
    public static GlideEngine createGlideEngine() {
        if (instance == null) {
            synchronized (GlideEngine.class) {
                if (instance == null) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    /** 页面已销毁时不再加载。 */
    private static boolean canLoad(Context context) {
        // A non-activity context, such as the application, always passes. An activity passes only
        // if it is neither finishing nor destroyed, because && binds tighter than || here.
        return !(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (!canLoad(context)) {
            return;
        }
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        if (!canLoad(context)) {
            return;
        }
        // override asks Glide to decode at the given size instead of the view's size. For example,
        // 1080 by 1920 limits decoding to that resolution.
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!canLoad(context)) {
            return;
        }
        // Album covers are decoded as bitmaps at 180 by 180 and grid cells at 200 by 200. Both are
        // center-cropped, with a placeholder shown until the image loads.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop()
                .placeholder(R.drawable.picture_image_placeholder).into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!canLoad(context)) {
            return;
        }
        Glide.with(context).load(url).override(200, 200).centerCrop()
                .placeholder(R.drawable.picture_image_placeholder).into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        // Pausing and resuming are skipped for dead activities for the same reason as loads, so no
        // Glide call reaches a destroyed activity.
        if (canLoad(context)) {
            Glide.with(context).pauseRequests();
        }
    }

    @Override
    public void resumeRequests(Context context) {
        if (canLoad(context)) {
            Glide.with(context).resumeRequests();
        }
    }
}
