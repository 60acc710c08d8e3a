/*
 * Opens links tapped in a TextView with a view intent for the link's address. When no app can take
 * that intent, it shows a short toast naming the address instead. A screen gets an instance
 * through forErrorMessage and sets it as the view's movement method. Only finger-up events over a
 * link are handled here; every other touch goes to LinkMovementMethod's own handling, which still
 * moves focus through links.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Moves through links like LinkMovementMethod, but opens a tapped link itself with a view intent
 * and shows the given message, with the link filled in, when no app takes it.
 */
final class LinkMovementHelper extends LinkMovementMethod {
    /**
     * Used as a String.format pattern whose one argument is the link's display address from
     * UrlUtils.getDisplayUrl.
     */
    private final String errorMessage;

    private LinkMovementHelper(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    static LinkMovementHelper forErrorMessage(String errorMessage) {
        return new LinkMovementHelper(errorMessage);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates are in view pixels; removing the padding and adding the scroll
            // gives a position in the text layout, e.g. a tap at x 120 in a view with 16 px left
            // padding, not scrolled, lands at layout x 104.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // A zero-width range picks up the spans covering the tapped character; when spans
            // overlap only the first is opened.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                Context context = widget.getContext();
                Uri uri = Uri.parse(links[0].getURL());
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, String.format(errorMessage, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                // Returning here keeps LinkMovementMethod from handling the same tap a second
                // time.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
