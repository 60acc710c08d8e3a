/*
 * Shows an about screen: on create it tints the status bar on API 21 and later, installs the
 * layout's toolbar as the action bar with an up button and a title built from the app name, then
 * fills or hides each optional view it finds. Every view lookup is null-checked, so a layout
 * missing any of these ids still loads. The up button closes the screen, and onStart and onStop
 * bracket an analytics session named for this screen.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, and the system-bar flag must be added for the
        // colour to be drawn; earlier versions keep the theme's default.
        if (Build.VERSION.SDK_INT >= 21) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        // Without a toolbar the activity keeps whatever action bar the theme gives, so
        // getSupportActionBar below may still return null and is checked.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string with the app name inserted as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        //SET UP ATTRIBUTIONS
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version text goes through Html.fromHtml, so the resource may carry markup around
            // the version name.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // LinkMovementMethod makes the anchor in the developer line respond to taps; without
            // it the link would render but do nothing.
            appDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b><a href=\"http://" + "www.sample-studio.example" + "\">" + "Sample Studio" + "</a></b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice shows if either tracker is enabled, and is removed from layout only when
            // both are off.
            analyticsNotice.setVisibility(Analytics.isEnabled() || UsageTracker.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View about_separator = findViewById(R.id.about_separator);
        if (about_separator != null) {
            about_separator.setVisibility(View.VISIBLE);
        }

        // Branding views are set GONE rather than INVISIBLE so they take no space in the layout.
        View about_andromo = findViewById(R.id.about_andromo);
        if (about_andromo != null) {
            about_andromo.setVisibility(View.GONE);
        }

        View andromo_logo = findViewById(R.id.andromo_logo);
        if (andromo_logo != null) {
            andromo_logo.setVisibility(View.GONE);
        }

        View andromo_banner = findViewById(R.id.andromo_banner);
        if (andromo_banner != null) {
            andromo_banner.setVisibility(View.GONE);
        }

        //SET UP CUSTOM TEXT
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            String text = getString(R.string.about_dialog_custom_text);
            customText.setText(Html.fromHtml(text));
            String failedMessage = getString(R.string.failed_to_open_url);
            // Unlike the plain LinkMovementMethod above, the custom text gets a helper movement
            // method built with the failed-to-open-url message.
            customText.setMovementMethod(LinkMovementHelper.forErrorMessage(failedMessage));
            customText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() closes the screen on the up button, but the event still goes on to the
                // superclass, whose result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session starts here and ends in onStop, so it covers only the time the screen is
        // visible.
        Analytics.startSession(this, "About App");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
