/*
 * An abstract ContentProvider base whose only state is a per-thread Boolean, which stays null
 * until a thread sets it.
 */
package com.mivorio.dev403604.app1024675;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<>();
}
