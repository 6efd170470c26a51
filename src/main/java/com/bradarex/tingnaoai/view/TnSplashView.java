/*
 * Supplies the splash screen through the SDK's IDCUniMPAppSplashView interface. getSplashView
 * builds a full-screen layout with a centered, endlessly spinning blue arc, and onCloseSplash
 * stops the spin and detaches that layout from the given parent. The layout is kept in a field
 * between these calls, so closing acts on the most recently built view and does nothing if none
 * has been built yet.
 */
package com.bradarex.tingnaoai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

public class TnSplashView implements IDCUniMPAppSplashView {

    private static final String TAG = "TnSplashView";
    /**
     * Set by getSplashView and read by onCloseSplash; each build replaces the previous one.
     */
    private FrameLayout splashView;

    /** Background #F7FAFF */
    private static final int COLOR_BG = 0xFFF7FAFF;
    /** Primary blue #0F67FE */
    private static final int COLOR_PRIMARY = 0xFF0F67FE;

    private static final long SPIN_DURATION_MS = 700L;
    private static final float SPINNER_RPX = 48f;
    private static final float STROKE_RPX = 6f;
    /** Three-quarter ring. */
    private static final float ARC_SWEEP = 270f;

    @Override
    public View getSplashView(Context context, String appId, String name, String version) {
        splashView = new FrameLayout(context);
        splashView.setBackgroundColor(COLOR_BG);
        // Being clickable, the layout takes touches instead of letting them reach the views
        // beneath it.
        splashView.setClickable(true);

        // Screen width in pixels; sizes below scale against a 750-unit-wide design.
        float screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
        // On a 1080 px wide screen the spinner is round(48*1080/750)=69 px and the stroke
        // round(8.64)=9 px.
        int spinnerPx = Math.round(SPINNER_RPX * screenWidthPx / 750f);
        int strokePx = Math.round(STROKE_RPX * screenWidthPx / 750f);

        ArcSpinnerView spinner = new ArcSpinnerView(context, strokePx);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(spinnerPx, spinnerPx, Gravity.CENTER);
        splashView.addView(spinner, lp);

        // The pivot is at half of the view's own size, so the arc spins in place, one linear turn
        // per 700 ms.
        RotateAnimation rotate = new RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        rotate.setDuration(SPIN_DURATION_MS);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(rotate);

        return splashView;
    }

    @Override
    public void onCloseSplash(ViewGroup viewGroup) {
        try {
            // Exceptions thrown during removal are swallowed and do not reach the caller.
            if (viewGroup != null && splashView != null) {
                splashView.clearAnimation();
                viewGroup.removeView(splashView);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws a fixed arc; all motion comes from the animation applied to this view.
     */
    private static class ArcSpinnerView extends View {
        private final Paint paint;
        private final RectF rect = new RectF();
        private final int strokePx;

        ArcSpinnerView(Context context, int strokePx) {
            super(context);
            this.strokePx = strokePx;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokePx);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(COLOR_PRIMARY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke is centered on the path, so a half-stroke inset keeps it inside the view.
            float inset = strokePx / 2f;
            rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; false draws an open arc,
            // not a wedge.
            canvas.drawArc(rect, -90f, ARC_SWEEP, false, paint);
        }
    }
}
