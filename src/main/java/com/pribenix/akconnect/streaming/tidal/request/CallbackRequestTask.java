/*
 * Base for requests that run asynchronously through Retrofit's enqueue and report through a
 * Callback2. start asks the subclass for a call, cancels any earlier pending call, enqueues the
 * new one with this object as the Retrofit callback, and returns itself as the cancellable handle.
 * Responses and failures are acted on only for the current pending call, and only if it was not
 * cancelled. A successful body goes to handleBody, and then deliverResult reports the outcome as
 * onError with a null exception on success, or a TidalServiceException with the status codes.
 * pendingCall is cleared after each outcome for the current call.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.CallbackRequest;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.tidal.service.TidalError;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceHelper;
import com.pribenix.upnp.log.LogUtil;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class CallbackRequestTask<T,R> extends CallbackRequest<T> implements Callback<R>
{

	private	final String		tag2		= LogUtil.getTag(getClass());
	/**
	 * Holds the only in-flight call. Comparing each callback's call against it drops late results
	 * from calls that were replaced or cancelled.
	 */
	private Call<R> 			pendingCall = null;
	
	Context						context = null;
	TidalServiceDelegate		delegate = null;
	
	CallbackRequestTask(@NonNull Context context, @NonNull TidalServiceDelegate delegate, Callback2<T> callback)
	{
		super(callback);
		this.context = context;
		this.delegate = delegate;
	}
	
	public Cancellable<T> start()
	{
		if (LogUtil.isEnabled())
			LogUtil.info(tag2, String.format(Locale.US, "##### Run %s #####", getClass().getSimpleName()));
		
		if (this.pendingCall != null)
		{
			this.pendingCall.cancel();
		}
		
		// createCall may return null; in that case nothing is enqueued and no callback ever fires.
		this.pendingCall = createCall(this.delegate.getService(), this.delegate);
		
		if (this.pendingCall != null)
		{
			this.pendingCall.enqueue(this);
		}

		return this;
	}
	
	protected abstract Call<R> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate);
	
	void deliverResult(int code, int subCode, String message)
	{
		Callback2<T> callback = getCallback();
		
		if (callback != null)
		{
			// Success is signalled through onError with a null exception, so onError acts as the
			// completion report for every outcome.
			callback.onError(this, (code != 0) ? new TidalServiceException(code, subCode, message) : null, getTag());
		}
	}
	
	abstract void handleBody(@NonNull R body);
	
	@Override
	public void cancel()
	{
		if (LogUtil.isEnabled())
			LogUtil.info(tag2, String.format(Locale.US, "##### Cancel %s #####", getClass().getSimpleName()));
		if (this.pendingCall != null)
		{
			this.pendingCall.cancel();
		}
	}
	
	@Override
	public void onFailure(Call<R> call, Throwable t)
	{
		if (this.pendingCall == call)
		{
			if (!call.isCanceled())
			{
				if (LogUtil.isEnabled())
					LogUtil.error(tag2, String.format(Locale.US, "onFailure - %s(%s)", getClass().getSimpleName(), t.toString()));

				// An IOException maps to -1 and any other throwable to -2, the same codes
				// RequestTask.recordException uses.
				deliverResult(t instanceof IOException ? -1 : -2, 0, t != null ? t.getLocalizedMessage() : null);
			}

			this.pendingCall = null;
		}
	}

	@Override
	public void onResponse(Call<R> call, Response<R> response)
	{
		if (this.pendingCall == call)
		{
			// A cancelled call still clears pendingCall but reports nothing to the callback.
			if (!call.isCanceled())
			{
				R	message = response.body();

				if (LogUtil.isEnabled())
					LogUtil.warn(tag2, String.format(Locale.US, "onResponse - %s\n%s\n%s\n%s", getClass().getSimpleName(),
					response.toString(),
					response.headers().toString(),
					message != null ? message.toString() : ""));

				String userMessage = null;
				int errorCode = 0;
				int errorSubCode = 0;

				if (response.isSuccessful())
				{
					// A successful response with no body skips handleBody but is still reported as
					// success with code 0.
					if (message != null)
					{
						handleBody(message);
					}
				}
				else
				{
					TidalError error = TidalServiceHelper.parseError(response);

					if (error != null)
					{
						errorCode = error.getStatus();
						errorSubCode = error.getSubStatus();
						userMessage = error.getUserMessage();
					}
					else
					{
						// An error response whose body cannot be parsed is reported as status 500
						// with sub-status 999.
						errorCode = 500;
						errorSubCode = 999;
						userMessage = "Unknown error";
					}
				}

				// This runs after handleBody, so a subclass's onSuccess call reaches the callback
				// before the completion report.
				deliverResult(errorCode, errorSubCode, userMessage);
			}

			this.pendingCall = null;
		}
	}
	
}
