/*
 * Base for requests that need an Android Context, kept in a protected final field that the
 * playlist tasks pass to PlaylistManager.
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.model.request.ApiRequest;
import com.pribenix.akconnect.model.request.Callback2;

public abstract class ContextTask<T> extends ApiRequest<T> {

	protected final Context context;
	
	public ContextTask(Context context, Callback2<T> callback) {
		super(callback);
		this.context = context;
	}

}
