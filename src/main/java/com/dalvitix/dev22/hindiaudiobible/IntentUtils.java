/*
 * Builds and fires intents. Every launch goes through start, which adds FLAG_ACTIVITY_NEW_TASK
 * when the context is not an Activity, as Android requires for starting an activity from outside
 * one. openUrl lets ActivityNotFoundException reach the caller, openUri turns it into false, and
 * sendEmail shows a toast instead.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands links and e-mails to other apps, and opens the app's own screens from in-app links.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Views the URL in the app that takes it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that writes a message for an sms or smsto link: the address goes in the data,
     * a "body=" text after the '?' in the sms_body extra.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String address = uri.getSchemeSpecificPart();
        String body = null;
        // Example: "smsto:555?body=hi" gives address 555 and sms_body "hi". Text after body= is
        // kept whole, so "body=hi&x=1" yields "hi&x=1", and a query that does not start with body=
        // is dropped.
        int query = address.indexOf('?');
        if (query >= 0) {
            String params = address.substring(query + 1);
            address = address.substring(0, query);
            if (params.startsWith("body=")) {
                body = params.substring("body=".length());
            }
        }
        // The scheme argument, not the link's own, becomes the scheme of the intent's data.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, address, null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens an in-app link, andromo://ScreenClass/page.html: starts that screen of the app on the
     * bundled page. Returns false when there is no such screen.
     */
    public static boolean openUri(Context context, Uri uri) {
        try {
            Class<?> screen = Class.forName(IntentUtils.class.getPackage().getName() + "." + uri.getHost());
            Intent intent = new Intent(context, screen);
            // The path keeps its leading slash, so the extra holds "/page.html".
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.NAVIGATION_PAGE", uri.getPath());
            start(context, intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Starts an e-mail to the address; says so when no e-mail app takes it. */
    public static void sendEmail(Context context, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        // The address goes both into the mailto data and into EXTRA_EMAIL.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing e-mail app is caught here; the toast is shown through the application
            // context.
            Toast.makeText(context.getApplicationContext(), R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
