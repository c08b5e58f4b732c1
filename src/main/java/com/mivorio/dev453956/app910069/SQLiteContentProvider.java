/*
 * Abstract ContentProvider base holding one Boolean value kept separately per calling thread.
 */
package com.mivorio.dev453956.app910069;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
