package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Paints the scrim drawable over the system-window inset strips on all four edges, on top of the
 * children.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the same styleable as the other scrim layouts. Index 0 is the scrim drawable.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Obtain the TypedArray of attributes associated with this view
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        // With no attributes, scrim stays null and nothing is ever drawn.
        if (array == null) {
            return;
        }
        // The scrim drawable is the first styleable attribute
        scrim = array.getDrawable(0);
        array.recycle();
        // Drawing stays off until insets arrive. fitSystemWindows turns it on only when a scrim
        // exists.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect systemInsets) {
        // Cache the system window insets.
        this.insets = new Rect(systemInsets);

        // Only draw if there is a scrim
        setWillNotDraw(scrim == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so they are not offered further down the hierarchy.
        return true; // Consume the insets
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim ends up on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // If there are insets and a scrim, draw the scrim around the layout's edges
        if (insets != null && scrim != null) {
            final int prevCount = canvas.save();
            // Offsetting by the scroll keeps the strips at the visible edges when the content is
            // scrolled.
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
            // The sides run between the top and bottom strips, so corners are painted once. At
            // 1080x1920 with top 63 and bottom 126, they span y 63 to 1794.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right side
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Restoring undoes the translate, so later drawing is not offset.
            canvas.restoreToCount(prevCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets the drawable request redraws while attached. It is cleared on
            // detach so the drawable stops referring to this view.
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
