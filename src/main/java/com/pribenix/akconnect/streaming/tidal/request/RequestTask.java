/*
 * Base for requests that run synchronously. call() builds a Retrofit call through the subclass,
 * executes it blocking, and turns a successful non-null body into the result via parseResult.
 * Failures do not throw. They are recorded in status, built from a parsed error body, as a default
 * exception, or with code -1 for I/O and -2 for other exceptions. deliverResult then sends
 * onSuccess for a non-null result, followed by onError with status, which is null when nothing
 * failed.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.request.ApiRequest;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalError;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceHelper;
import com.pribenix.upnp.log.LogUtil;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

abstract class RequestTask<T,R> extends ApiRequest<T>
{

	protected final	String tag = LogUtil.getTag(getClass());
	
	TidalServiceDelegate		delegate = null;
	/**
	 * Null means no error was recorded. Subclasses test it to decide follow-up work such as
	 * notifying the delegate.
	 */
	TidalServiceException		status = null;
	
	RequestTask(@NonNull TidalServiceDelegate delegate, Callback2<T> callback)
	{
		super(callback);
		this.delegate = delegate;
	}
	
	abstract Call<R> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate);
	void recordError(Response<?> response)
	{
		TidalError error = TidalServiceHelper.parseError(response);
		
		if (error != null)
		{
			this.status = new TidalServiceException(error.getStatus(), error.getSubStatus(), error.getUserMessage());
		}
		else
		{
			// An error response with no parsable error body falls back to the default exception.
			this.status = new TidalServiceException();
		}
	}
	
	@Override
	protected boolean deliverResult(T result)
	{
		Callback2<T> callback = getCallback();
		
		if (callback != null)
		{
			if (result != null)
			{
				callback.onSuccess(this, result, getTag());
			}

			// onError always follows and serves as the completion report; a null status signals
			// success.
			callback.onError(this, this.status, getTag());
		}
		
		return false;
	}

	@Override
	protected boolean shouldReportError(Exception e)
	{
		Callback2<T> callback = getCallback();
		
		if (callback != null)
			callback.onError(this, new TidalServiceException(), getTag());
		
		return false;
	}

	abstract T parseResult(@NonNull R response);
	void recordException(Exception e)
	{
		if (e instanceof IOException)
			this.status = new TidalServiceException(-1, 0, null);
		else
			this.status = new TidalServiceException(-2, 0, null);
	}
	
	@Override
	public T call() throws Exception
	{
		T	result = null;
		
		// A null call leaves the result null and status unchanged, so the task completes with
		// neither data nor error.
		Call<R> call = createCall(this.delegate.getService(), this.delegate);
		
		if (call != null)
		{
			try
			{
				Response<R>		response = call.execute();
				
				if (response.isSuccessful())
				{
					R	tidalResult = response.body();
					
					if (tidalResult != null)
					{
						// parseResult runs only for a successful response with a body; a
						// successful empty body yields a null result and no error.
						result = parseResult(tidalResult);
					}
				}
				else
				{
					recordError(response);
				}
			}
			catch (Exception e)
			{
				// Every exception during execution is converted into a status code rather than
				// propagated.
				recordException(e);
			}
		}
		
		return result;
	}
	
}
