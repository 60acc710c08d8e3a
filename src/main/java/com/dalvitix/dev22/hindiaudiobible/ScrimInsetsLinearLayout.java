package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Same scrim drawing as ScrimInsetsFrameLayout, applied to a LinearLayout.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable, so the same layout attribute sets the scrim here.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Obtain the TypedArray of attributes associated with this view
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        // A null array leaves scrim null, and the view then never draws a scrim.
        if (array == null) {
            return;
        }
        // The scrim drawable is the first styleable attribute
        scrim = array.getDrawable(0);
        array.recycle();
        // Drawing is turned on later by fitSystemWindows, and only if a scrim was read.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect systemInsets) {
        // Cache the system window insets.
        this.insets = new Rect(systemInsets);

        // Only draw if there is a scrim
        setWillNotDraw(scrim == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // True means the insets are consumed here and are not dispatched further.
        return true; // Consume the insets
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first so the scrim covers the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // If there are insets and a scrim, draw the scrim around the layout's edges
        if (insets != null && scrim != null) {
            final int prevCount = canvas.save();
            // The canvas is shifted by the scroll offset, so the strips track the visible edges.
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

            // restoreToCount removes the translation before the canvas goes back to the caller.
            canvas.restoreToCount(prevCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registered only while attached, so an animated or changing scrim can invalidate this
            // view.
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
