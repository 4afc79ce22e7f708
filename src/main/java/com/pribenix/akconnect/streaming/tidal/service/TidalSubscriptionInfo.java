/*
 * Holds the account subscription details as decoded by Gson. Quality, status and validity stay as
 * raw strings, while the nested subscription object carries the tier.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalSubscriptionInfo {
    private String highestSoundQuality;
    private TidalSubscription subscription;
    private String validUntil;
    private String status;
    /**
     * Boolean fields missing from the JSON stay false, so premiumAccess and canGetTrial read false
     * when absent.
     */
    private boolean premiumAccess;
    private String paymentType;
    private boolean canGetTrial;

    private String getPaymentType() {
        return paymentType;
    }

    public boolean canGetTrial() {
        return canGetTrial;
    }

    public String getHighestSoundQuality() {
        return highestSoundQuality;
    }

    public String getStatus() {
        return status;
    }

    public TidalSubscription getSubscription() {
        return subscription;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public boolean isPremiumAccess() {
        return premiumAccess;
    }
}
