/*
 * Wraps the R.mipmap.splash drawable so that it fills whatever bounds it is given. Bounds,
 * drawing, alpha and color filter all pass straight to the wrapped copy, while the intrinsic size
 * is reported as unknown.
 */
package com.bradarex.tingnaoai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bradarex.tingnaoai.R;

public final class LaunchSplashDrawable extends Drawable {
    private final Drawable mDelegate;

    public LaunchSplashDrawable(@NonNull Context context) {
        Drawable wrapped = ContextCompat.getDrawable(context, R.mipmap.splash);
        if (wrapped == null) {
            // Construction fails at once rather than leaving a null delegate for draw to
            // dereference later.
            throw new IllegalStateException("R.mipmap.splash missing");
        }
        // mutate() keeps alpha and filter changes on this copy from reaching other drawables
        // loaded from the same resource.
        mDelegate = wrapped.mutate();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDelegate.setBounds(bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        mDelegate.draw(canvas);
    }

    /**
     * -1 means no intrinsic size, so the drawable stretches to its bounds rather than keeping the
     * bitmap's size.
     */
    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mDelegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mDelegate.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return mDelegate.getOpacity() != PixelFormat.UNKNOWN ? mDelegate.getOpacity() : PixelFormat.OPAQUE;
    }
}
