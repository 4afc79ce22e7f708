/*
 * Holds the subscription part of the account info as decoded by Gson. The type string is kept raw
 * and is also exposed as the nested TidalSubscriptionType.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import android.support.annotation.NonNull;

public class TidalSubscription {
    private String type;
    private int offlineGracePeriod;

    public int getOfflineGracePeriod() {
        return offlineGracePeriod;
    }

    public TidalSubscriptionType getSubscriptionType() {
        return TidalSubscriptionType.valueOfName(type);
    }

    public String getType() {
        return type;
    }

    /**
     * Subscription tiers keyed by the exact type string. valueOfName compares with equals, so
     * "PREMIUM" maps to PREMIUM, but "premium", null or an unknown tier maps to NONE, and the
     * lookup never returns null.
     */
    public enum TidalSubscriptionType {
        NONE(""),
        PREMIUM("PREMIUM"),
        HIFI("HIFI");

        private String mName;

        TidalSubscriptionType(@NonNull String name) {
            mName = name;
        }

        public static TidalSubscriptionType valueOfName(String name) {
            if (name != null) {
                for (TidalSubscriptionType type : values()) {
                    if (name.equals(type.getName())) {
                        return type;
                    }
                }
            }
            return NONE;
        }

        public String getName() {
            return mName;
        }
    }
}
