/*
 * A TextView whose focus hooks pass only gains, for the view and for its window, to the base
 * class, while isFocused answers true whatever the real state.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Customized TextView suited for marquees (scrolling text).
 * It always reports itself as focused, and ignores focus losses.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss is dropped without calling super, so the base class's focus-loss handling never
        // runs for this view.
        if (focused){
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Same rule for window focus: only a gain reaches TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    @Override
    public boolean isFocused() {
        // Callers that check focus always see this view as focused, even when another view holds
        // it.
        return true;
    }
}
