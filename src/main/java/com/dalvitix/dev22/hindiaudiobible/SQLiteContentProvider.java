package com.dalvitix.dev22.hindiaudiobible;

import android.content.ContentProvider;

/**
 * Base ContentProvider class with a per-thread transaction flag.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread sees its own flag, which starts out null, not false.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
