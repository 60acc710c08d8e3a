/*
 * Stateless helpers: scheme checks on a Uri, which compare ignoring case so "HTTPS" counts as
 * "https", and text helpers that prepare a link for display.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.net.Uri;

/**
 * What the web screens need to know about a link: where it belongs and how to show it.
 */
public final class UrlUtils {
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UrlUtils() {
    }

    /** A link to a screen of this app: andromo://ScreenClass/page.html. */
    public static boolean isInternalLink(Uri uri) {
        // A relative uri has a null scheme, which gives false here and in shouldLoadInWebView
        // rather than an exception, because the literal is the receiver.
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** Web and bundled pages, which the WebView loads itself. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }

    /** The link as a reader would write it, escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long address for a toast. */
    public static String formatForDisplay(String url) {
        // A 100-character address becomes its first 59 characters plus an ellipsis, 60 in all; an
        // address of 60 characters or fewer comes back unchanged.
        return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel link with the number's spaces, dashes and brackets taken out. */
    public static Uri normalizeTelUri(Uri uri) {
        // Keeps only digits and the characters + * # , ; so "+1 (2) 3-4" becomes "+1234".
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""), null);
    }
}
