/*
 * Keeps the signed-in user's session state in memory and mirrors each change into the app's
 * default SharedPreferences. The constructor reads everything back once: the username, the three
 * login fields rebuilt into one login info object, the subscription type, the sound quality, and a
 * sort order and direction for each sort option. Each setter updates its field first and then
 * writes with apply(), so getters return the new value at once. Subscription info is held only in
 * memory, and only its type is persisted. With a null context nothing is read or written, and the
 * store works purely in memory.
 */
package com.pribenix.akconnect.streaming.tidal;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceManager;

import com.pribenix.akconnect.streaming.tidal.service.TidalLoginInfo;
import com.pribenix.akconnect.streaming.tidal.service.TidalSortDirection;
import com.pribenix.akconnect.streaming.tidal.service.TidalSortOption;
import com.pribenix.akconnect.streaming.tidal.service.TidalSortOrder;
import com.pribenix.akconnect.streaming.tidal.service.TidalSoundQuality;
import com.pribenix.akconnect.streaming.tidal.service.TidalSubscription;
import com.pribenix.akconnect.streaming.tidal.service.TidalSubscriptionInfo;

import java.util.EnumMap;
import java.util.Map;

class TidalSessionStore
{

	private	Context				context = null;
	private	String				username = null;
	private	TidalLoginInfo		loginInfo = null;
	
	private	TidalSubscriptionInfo					subscriptionInfo = null;
	private	TidalSubscription.TidalSubscriptionType	subscriptionType = null;

	private	TidalSoundQuality	soundQuality = null;
	
	/**
	 * EnumMap keyed by sort option. Only options other than NONE that have a default order get
	 * entries, so getSortOrder and getSortDirection return null for any other option.
	 */
	private	Map<TidalSortOption,TidalSortOrder>		sortOrders = new EnumMap<TidalSortOption, TidalSortOrder>(TidalSortOption.class);
	private	Map<TidalSortOption,TidalSortDirection>	sortDirections = new EnumMap<TidalSortOption, TidalSortDirection>(TidalSortOption.class);
	
	private	final String usernameKey			= "TidalUsername";
	private	final String userIdKey				= "TidalUserId";
	private	final String sessionIdKey			= "TidalSessionId";
	private	final String countryCodeKey			= "TidalCountryCode";
	private	final String subscriptionTypeKey	= "TidalSubscriptionType";
	private	final String soundQualityKey		= "TidalSoundQuality";
	/**
	 * Per-option keys are the prefix followed by the enum constant name, one key per option for
	 * order and one for direction.
	 */
	private	final String sortOrderPrefix		= "TidalSortOrder_";
	private	final String sortDirectionPrefix	= "TidalSortDirection_";
	
	TidalSessionStore(Context context)
	{
		this.context = context;
		loadPreferences();
	}
	
	private void loadPreferences()
	{
		SharedPreferences	pref = getPreferences();
		
		if (pref != null)
		{
			this.username = pref.getString(usernameKey, null);
			// A login info object is built whenever preferences exist, even if all three stored
			// values are null, so it is non-null right after loading; callers should test the
			// individual IDs rather than the object.
			this.loginInfo = new TidalLoginInfo(pref.getString(userIdKey, null),
					pref.getString(sessionIdKey, null),
					pref.getString(countryCodeKey, null));
			this.subscriptionType = TidalSubscription.TidalSubscriptionType.valueOfName(pref.getString(subscriptionTypeKey, null));
			this.soundQuality = TidalSoundQuality.valueWithQueryString(pref.getString(soundQualityKey, null));
			
			// A missing or unrecognised stored quality falls back to HIFI. This only happens when
			// preferences are available.
			if (this.soundQuality == null)
			{
				this.soundQuality = TidalSoundQuality.HIFI;
			}
			
			for (TidalSortOption sortOption : TidalSortOption.values())
			{
				if (sortOption != TidalSortOption.NONE)
				{
					TidalSortOrder sortOrder = sortOption.getDefaultOrder();
					TidalSortDirection sortDirection = sortOption.getDefaultDirection();
					
					if (sortOrder != null)
					{
						// An option that has a default order but no default direction is treated
						// as ascending.
						if (sortDirection == null)
							sortDirection = TidalSortDirection.ASC;

						// Saved names go through valueOf, which throws IllegalArgumentException if
						// a stored name matches no constant. The option's default is used only
						// when the key is absent.
						this.sortOrders.put(sortOption, TidalSortOrder.valueOf(pref.getString(sortOrderPrefix + sortOption.name(), sortOrder.name())));
						this.sortDirections.put(sortOption, TidalSortDirection.valueOf(pref.getString(sortDirectionPrefix + sortOption.name(), sortDirection.name())));
					}
				}
			}
			
		}
	}
	
	private SharedPreferences getPreferences()
	{
		// Returns null without a context, and every caller treats null as "skip persistence".
		return (this.context != null) ? PreferenceManager.getDefaultSharedPreferences(this.context) : null;
	}
	
	TidalSortOrder getSortOrder(TidalSortOption sortOption)
	{
		return (sortOption != null) ? this.sortOrders.get(sortOption) : null;
	}
	String getUsername()
	{
		return this.username;
	}
	
	void setLoginInfo(TidalLoginInfo loginInfo)
	{
		this.loginInfo = loginInfo;

		SharedPreferences pref = getPreferences();
		
		if (pref != null)
		{
			// The values are read back through the getters, so passing null login info writes null
			// for all three keys, which SharedPreferences treats as removing them.
			pref.edit()
				.putString(userIdKey, getUserId())
				.putString(sessionIdKey, getSessionId())
				.putString(countryCodeKey, getCountryCode())
				.apply();
		}
	}

	void setSoundQuality(@NonNull TidalSoundQuality soundQuality)
	{
		this.soundQuality = soundQuality;
		
		SharedPreferences pref = getPreferences();
		
		if (pref != null)
		{
			pref.edit()
				.putString(soundQualityKey, soundQuality.getQueryString())
				.apply();
		}
	
	}
	
	void setSubscriptionInfo(TidalSubscriptionInfo subscriptionInfo)
	{
		this.subscriptionInfo = subscriptionInfo;
		
		// Starts as null, so a missing info or subscription clears the stored type.
		TidalSubscription.TidalSubscriptionType subscriptionType = null;
		
		if (subscriptionInfo != null)
		{
			TidalSubscription subscription = subscriptionInfo.getSubscription();

			if (subscription != null)
			{
				subscriptionType = subscription.getSubscriptionType();
				
				// Lower the sound quality to what the subscription allows
				if (subscriptionType == TidalSubscription.TidalSubscriptionType.PREMIUM)
				{
					// For example, a PREMIUM subscription with HIFI selected drops to HIGH, while
					// PREMIUM with HIGH or NORMAL is left unchanged. The call goes through
					// setSoundQuality, so the new quality is persisted as well.
					if (this.soundQuality == TidalSoundQuality.HIFI)
						setSoundQuality(TidalSoundQuality.HIGH);
				}
				else if (subscriptionType != TidalSubscription.TidalSubscriptionType.HIFI)
				{
					// Any type other than PREMIUM and HIFI, including a null type, forces NORMAL.
					// A HIFI subscription leaves the quality as it is.
					if (this.soundQuality != TidalSoundQuality.NORMAL)
						setSoundQuality(TidalSoundQuality.NORMAL);
				}
			}
		}
		
		// The type is assigned after the quality adjustment and then persisted, and a null type
		// removes the key.
		this.subscriptionType = subscriptionType;
		
		SharedPreferences pref = getPreferences();
		
		if (pref != null)
		{
			pref.edit()
				.putString(subscriptionTypeKey, (subscriptionType != null) ? subscriptionType.getName() : null)
				.apply();
		}
	}
	
	void setUsername(String username)
	{
		this.username = username;
		
		SharedPreferences pref = getPreferences();
		
		if (pref != null)
		{
			pref.edit().putString(usernameKey, username).apply();
		}
	}
	
	@Nullable TidalLoginInfo getLoginInfo()
	{
		return this.loginInfo;
	}
	
	TidalSortDirection getSortDirection(TidalSortOption sortOption)
	{
		return (sortOption != null) ? this.sortDirections.get(sortOption) : null;
	}
	
	@Nullable String getUserId()
	{
		return (this.loginInfo != null) ? this.loginInfo.getUserId() : null;
	}
	
	@Nullable String getSessionId()
	{
		return (this.loginInfo != null) ? this.loginInfo.getSessionId() : null;
	}
	
	@Nullable String getCountryCode()
	{
		return (this.loginInfo != null) ? this.loginInfo.getCountryCode() : null;
	}
	
	TidalSubscriptionInfo getSubscriptionInfo()
	{
		return this.subscriptionInfo;
	}
	
	TidalSubscription.TidalSubscriptionType getSubscriptionType()
	{
		return this.subscriptionType;
	}
	
	TidalSoundQuality getSoundQuality()
	{
		return this.soundQuality;
	}
	
}
