/*
 * Supplies URIs for outward intents. prepareUri passes its argument through unchanged, whatever
 * the kind. resolve unwraps intent: links by parsing them into an Intent and taking its data.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns a link into the URI that an intent for another app carries.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI for the intent of a scheme link (tel, sms, mailto, geo, market, vnd.youtube). The
     * number is the caller's tag for the kind of link; the link itself goes on as it is.
     */
    public static Uri prepareUri(Uri uri, int kind) {
        return uri;
    }

    /**
     * The URI to open outside the app: an intent: link gives the data it carries, any other link
     * stands as it is. Throws URISyntaxException for a malformed intent: link.
     */
    public static Uri resolve(Uri uri) throws URISyntaxException {
        // The scheme test ignores case, so INTENT: links are unwrapped too. A parsed intent that
        // carries no data is reported as a URISyntaxException, so callers handle both failures
        // with one catch.
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data == null) {
                throw new URISyntaxException(uri.toString(), "no data");
            }
            return data;
        }
        return uri;
    }
}
