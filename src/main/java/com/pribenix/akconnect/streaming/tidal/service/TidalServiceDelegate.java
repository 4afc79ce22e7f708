/*
 * Contract between the Tidal request code and its host. The getters supply the app token, session,
 * user, country, sound quality, sort settings and the TidalService instance that requests need.
 * The on* callbacks report login, logout, subscription and favorite or content changes back to the
 * host.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.media2.ContentObject;

/**
 * Tidal Service delegate
 *
 */
public interface TidalServiceDelegate {
    @NonNull
    String getAppToken();
    String getSessionId();
    String getUserId();
    String getCountryCode();
    TidalSubscriptionInfo getSubscriptionInfo();
    TidalSoundQuality getSoundQuality();
    /**
     * Both sort getters take the TidalSortOption naming the list being sorted.
     */
    TidalSortOrder getSortOrder(TidalSortOption sortOption);
    TidalSortDirection getSortDirection(TidalSortOption sortOption);
    boolean isLoggedIn();
    @NonNull
    TidalService getService();

    void onLoggedIn(TidalLoginInfo loginInfo);
    void onLoggedOut(boolean isKickOut);
    void onUpdateSubscriptionInfo(TidalSubscriptionInfo subscriptionInfo);
    void onAddFavorite(ContentObject contentObject);
    void onRemoveFavorite(ContentObject contentObject);
    void onChangeContents();
}
