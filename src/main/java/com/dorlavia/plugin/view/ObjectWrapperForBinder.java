package com.dorlavia.plugin.view;

import android.os.Binder;

/**
 * Carries an object through an Intent's Bundle within this process.
 */
public class ObjectWrapperForBinder extends Binder {
	private final Object data;

	public ObjectWrapperForBinder(Object data) { this.data = data; }

	public Object getData() { return data; }
}
