/*
 * Reads versionName from the PackageManager's entry for the app's own package, asking for no extra
 * flags.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version as its package declares it. */
final class VersionInfo {
    private VersionInfo() {
    }

    /** The versionName of the app's package, or "" when the package manager does not know it. */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is swallowed, so callers get "" instead of having to handle
            // it.
            return "";
        }
    }
}
