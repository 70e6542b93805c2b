/*
 * Captures the decor view into a bitmap when it is built. Once started, it adds itself over the
 * decor view and cuts a growing clear circle through that snapshot, so the live window beneath
 * appears from the centre outward. create builds it, setDuration sets the length, and start
 * attaches the view and drives the radius with a ValueAnimator. Each update redraws the view, and
 * the end listener detaches it and recycles the bitmap. create must be called while the window
 * still shows its old look, because the snapshot is taken at that moment.
 */
package com.raltania;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays a picture of the window as it is over the window and opens a growing transparent circle in
 * it, so that what is drawn anew underneath shows through. At the end it removes itself.
 */
public class RippleAnimation extends View {
    private final ViewGroup mRootView;
    private final Bitmap mBackground;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mDuration;
    private float mRadius = 0;

    private RippleAnimation(Activity activity) {
        super(activity);
        mRootView = (ViewGroup) activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1 when the decor view has not been laid out yet,
        // since createBitmap rejects a zero size. In that case the snapshot is blank.
        mBackground = Bitmap.createBitmap(Math.max(1, mRootView.getWidth()), Math.max(1, mRootView.getHeight()),
                Bitmap.Config.ARGB_8888);
        mRootView.draw(new Canvas(mBackground));
        // CLEAR turns the circle's pixels fully transparent instead of painting a colour.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public static RippleAnimation create(Activity activity) {
        return new RippleAnimation(activity);
    }

    public RippleAnimation setDuration(long duration) {
        // If this is never called the duration stays 0, and the animator jumps straight to its
        // end.
        mDuration = duration;
        return this;
    }

    /**
     * The circle grows from the window's centre until it covers the corners.
     */
    public void start() {
        mRootView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Half the diagonal, the distance from the centre to a corner: a 1024×600 snapshot gives
        // hypot(512, 300) ≈ 593.4.
        float maxRadius = (float) Math.hypot(mBackground.getWidth() / 2f, mBackground.getHeight() / 2f);
        ValueAnimator animator = ValueAnimator.ofFloat(0, maxRadius).setDuration(mDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRootView.removeView(RippleAnimation.this);
                // The bitmap is recycled only after the view is removed, so no later onDraw reads
                // it.
                mBackground.recycle();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The separate layer makes CLEAR erase only the snapshot drawn into it, not what the
        // window drew below. restoreToCount then composites the snapshot, with its hole, over the
        // window.
        int layer = canvas.saveLayer(null, null);
        canvas.drawBitmap(mBackground, 0, 0, null);
        canvas.drawCircle(mBackground.getWidth() / 2f, mBackground.getHeight() / 2f, mRadius, mPaint);
        canvas.restoreToCount(layer);
    }
}
