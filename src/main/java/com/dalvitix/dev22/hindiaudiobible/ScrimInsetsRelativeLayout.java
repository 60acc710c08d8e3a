package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Same scrim drawing as ScrimInsetsFrameLayout, applied to a RelativeLayout.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * Shares R.styleable.ScrimInsetsFrameLayout. Attribute index 0 supplies the scrim.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Obtain the TypedArray of attributes associated with this view
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        // Without a TypedArray, scrim stays null and nothing beyond the children is drawn.
        if (array == null) {
            return;
        }
        // The scrim drawable is the first styleable attribute
        scrim = array.getDrawable(0);
        array.recycle();
        // No drawing happens until insets arrive. fitSystemWindows enables it when a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect systemInsets) {
        // Cache the system window insets.
        this.insets = new Rect(systemInsets);

        // Only draw if there is a scrim
        setWillNotDraw(scrim == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // The insets are consumed here and are not passed further down the hierarchy.
        return true; // Consume the insets
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are painted before the scrim so it lies over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // If there are insets and a scrim, draw the scrim around the layout's edges
        if (insets != null && scrim != null) {
            final int prevCount = canvas.save();
            // Translating by the scroll position pins the strips to the on-screen edges.
            canvas.translate(getScrollX(), getScrollY());

            // Draw scrims around the layout's edges (to the left, top, right, and bottom)
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left side
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right side
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Restoring the saved count undoes the translate.
            canvas.restoreToCount(prevCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The drawable can call back for redraws only between attach and detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Stores the insets callback.
     *
     * @param callback the callback to be registered
     */
    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
