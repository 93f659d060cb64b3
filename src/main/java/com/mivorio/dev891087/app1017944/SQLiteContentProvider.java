/*
 * Abstract ContentProvider base that holds a per-thread Boolean flag, created empty by its
 * constructor.
 */
package com.mivorio.dev891087.app1017944;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> batchFlag;

	public SQLiteContentProvider() {
		this.batchFlag = new ThreadLocal<Boolean>();
	}
}
