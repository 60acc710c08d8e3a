/*
 * Reads the address, subject and body from string resources, passes them to IntentUtils.sendEmail,
 * then records an analytics event and a screen view.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.Resources;

/**
 * Launches an email using the configured address, subject and text.
 */
public class Email12824 {

    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String address = res.getString(R.string.Email12824_address);
        String subject = res.getString(R.string.Email12824_subject);
        String body = res.getString(R.string.Email12824_text);
        IntentUtils.sendEmail(context, address, subject, body);

        // Tracking runs after the send call and uses the address and subject as event details.
        Analytics.trackEvent("Email", address, subject);

        Analytics.logScreen("Email");
    }
}
