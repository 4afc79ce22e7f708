/*
 * Loads a browse listing page by page and streams each page to the callback. call() first makes
 * sure subscription info is known, fetching it and handing it to the delegate if it is missing. It
 * then asks TidalBrowser for the page at the current offset and limit, passing a fresh status
 * object for the browser to fill in. appendPage delivers each non-empty page, and when the page is
 * full it advances the offset, raises the limit and runs the task again. Otherwise it finishes
 * with onError, carrying the status or null. An expired session at either step logs the user out
 * and yields no items.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalBrowser;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalSubscriptionInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LoadBrowseTask extends RequestTask<List<ContentObject>,Void>
{

	/**
	 * The first page asks for 100 items, and every later page asks for 200.
	 */
	private final	int	initialLimit = 100;
	private final	int	expandedLimit = 200;

	private int offset = 0;
	private int limit = initialLimit;
	private	String	browseId = null;
	
	public LoadBrowseTask(@NonNull TidalServiceDelegate delegate, String browseId, Callback2<List<ContentObject>> callback)
	{
		super(delegate, callback);
		this.browseId = browseId;
	}
	
	List<ContentObject> noResult(@NonNull Void response)
	{
		return null;
	}
	
	public List<ContentObject> loadItems() throws Exception
	{
		List<ContentObject>	 result = null;
		
		TidalSubscriptionInfo subscriptionInfo = this.delegate.getSubscriptionInfo();
		
		// Once the delegate holds subscription info, later pages skip this fetch.
		if (subscriptionInfo == null)
		{
			TidalSubscriptionInfo		newSubscriptionInfo;
			Call<TidalSubscriptionInfo> getCall = this.delegate.getService().getSubscription(this.delegate.getSessionId(), this.delegate.getUserId());

			if (getCall != null)
			{
				try
				{
					Response<TidalSubscriptionInfo> response = getCall.execute();

					if (response.isSuccessful())
					{
						newSubscriptionInfo = response.body();
					}
					else
					{
						newSubscriptionInfo = null;
						recordError(response);
					}
				}
				catch (Exception e)
				{
					newSubscriptionInfo = null;
					recordException(e);
				}
			}
			else
			{
				newSubscriptionInfo = null;
			}
			
			if (newSubscriptionInfo != null)
			{
				this.delegate.onUpdateSubscriptionInfo(newSubscriptionInfo);
			}
			else
			{
				// status was set by recordError or recordException. Returning null leads
				// appendPage to report that status as the final error.
				if (this.status != null && this.status.isSessionExpired())
					this.delegate.onLoggedOut(false);
				return result;
			}
		}
		
		// A fresh status with code 0 is created so that only the browse step's outcome is
		// reported.
		this.status = new TidalServiceException(0, 0, null);
		
		List<ContentObject>		items = TidalBrowser.getInstance().browse(this.delegate, this.browseId, this.offset, this.limit, this.status);

		if (this.status != null && this.status.isSessionExpired())
		{
			this.delegate.onLoggedOut(false);
		}
		else
		{
			result = items;
		}
		
		return result;
	}
	
	protected boolean appendPage(List<ContentObject> result)
	{
		if (result != null && result.size() > 0)
		{
			Callback2<List<ContentObject>>	callback = getCallback();
			
			if (callback != null)
			{
				callback.onSuccess(this, result, getTag());
			}

			// For example, a first page of 100 items fills the limit, so the offset becomes 100
			// and the limit 200. A second page of 200 moves the offset to 300, and a later page of
			// 50 ends the loop.
			if (result.size() >= this.limit)
			{
				this.offset += result.size();
				// Each new page runs with the updated offset and limit through execute2, and this
				// pass returns without the final report.
				this.limit = this.expandedLimit;
				
				// A full page was returned, so fetch the next one
				execute2();
				
				return false;
			}
		}

		Callback2<List<ContentObject>>	callback = getCallback();

		if (callback != null)
		{
			// A status with code 0 is reported as null, meaning the listing finished without
			// error.
			callback.onError(this, (this.status != null && this.status.getCode() != 0) ? this.status : null, getTag());
		}
		
		return false;
	}

	@Override
	protected boolean deliverResult(List<ContentObject> result)
	{
		return appendPage(result);
	}

	@Override
	public List<ContentObject> call() throws Exception
	{
		return loadItems();
	}

	@Override
	Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate)
	{
		// Returns no call; loading goes through the overridden call() and TidalBrowser instead.
		return null;
	}
	
	@Override
	List<ContentObject> parseResult(@NonNull Void response)
	{
		return noResult(response);
	}

}
