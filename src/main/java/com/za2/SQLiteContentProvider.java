/*
 * Abstract content provider base that holds a per-thread Boolean flag.
 */
package com.za2;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> batchFlag = new ThreadLocal();
}
