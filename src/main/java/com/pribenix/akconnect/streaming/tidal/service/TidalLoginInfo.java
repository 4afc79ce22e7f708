/*
 * Keeps the user id, session id and country code of a login, all of which can be changed through
 * setters.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalLoginInfo {

    private String userId;
    private String sessionId;
    private String countryCode;

    public TidalLoginInfo(String userId, String sessionId, String countryCode) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Puts each field on its own line in name=value form.
        return "userId=" + userId + "\n" +
                "sessionId=" + sessionId + "\n" +
                "countryCode=" + countryCode;
    }

    /**
     * A login counts as valid only when both the user id and the session id are non-null and
     * non-empty. The country code is not checked, so a null one still passes.
     */
    public boolean validate() {
        return userId != null && !userId.isEmpty() &&
                sessionId != null && !sessionId.isEmpty();
    }
}
