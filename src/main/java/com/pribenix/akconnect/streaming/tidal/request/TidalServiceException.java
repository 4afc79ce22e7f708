/*
 * Holds an error from the streaming service as an HTTP-style code plus a service sub-code, and
 * turns them into user-facing text. describeMessage picks a localized message from the code and
 * describeDetail one from the sub-code; without a Context both fall back to the stored message and
 * detail. Codes -1 and -2 get their own detail text for connection problems, and isSessionExpired
 * checks the sub-code for an expired session.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.content.Context;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.request.ApiError;

public class TidalServiceException extends ApiError {

    /**
     * Used when no specific error is known: code 500, sub-code 999 and message "Unknown error";
     * with a Context this gives the 500 message and the 999 detail.
     */
    public TidalServiceException() {
        this(500, 999, "Unknown error");
    }

    /**
     * Package-private, so code outside this package can only use the default constructor or
     * setError.
     */
    TidalServiceException(int code, int subCode, String message) {
        super(code, subCode, message, null);
    }

    @Override
    public String describeMessage(@Nullable Context context)  {
        String desc;
        if (context == null) {
            desc = super.getMessage();
        }
        else {
            // Only 400, 401 and 404 have their own text; any other code, including the negative
            // connection codes, shows the 500 message.
            switch (getCode()) {
                case 400:
                    desc = context.getString(R.string.tidal_error_status_400);
                    break;
                case 401:
                    desc = context.getString(R.string.tidal_error_status_401);
                    break;
                case 404:
                    desc = context.getString(R.string.tidal_error_status_404);
                    break;
                default:
                    desc = context.getString(R.string.tidal_error_status_500);
                    break;
            }
        }
        return desc;
    }

    /**
     * Overwrites code, sub-code and message in place and clears detail, so no detail from an
     * earlier error remains.
     */
    public void setError(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
        detail = null;
    }

    @Override
    public String describeDetail(@Nullable Context context)  {
        String desc;
        if (context == null) {
            desc = super.getDetail();
        }
        else {
            // The detail is chosen by sub-code first; the code is looked at only when the sub-code
            // has no text of its own.
            switch (getSubCode()) {
                case 999:
                    desc = context.getString(R.string.tidal_error_sub_status_999);
                    break;
                
                case 1001:
                    desc = context.getString(R.string.tidal_error_sub_status_1001);
                    break;
                case 1002:
                    desc = context.getString(R.string.tidal_error_sub_status_1002);
                    break;
                case 1003:
                    desc = context.getString(R.string.tidal_error_sub_status_1003);
                    break;
                case 1004:
                    desc = context.getString(R.string.tidal_error_sub_status_1004);
                    break;
                case 1005:
                    desc = context.getString(R.string.tidal_error_sub_status_1005);
                    break;
                case 2001:
                    desc = context.getString(R.string.tidal_error_sub_status_2001);
                    break;
                case 3001:
                    desc = context.getString(R.string.tidal_error_sub_status_3001);
                    break;
                case 3006:
                    desc = context.getString(R.string.tidal_error_sub_status_3006);
                    break;
                case 4005:
                    desc = context.getString(R.string.tidal_error_sub_status_4005);
                    break;
                case 4006:
                    desc = context.getString(R.string.tidal_error_sub_status_4006);
                    break;
                
                case 5001:
                    desc = context.getString(R.string.tidal_error_sub_status_5001);
                    break;
                case 5002:
                    desc = context.getString(R.string.tidal_error_sub_status_5002);
                    break;
                case 5003:
                    desc = context.getString(R.string.tidal_error_sub_status_5003);
                    break;
    
                case 6001:
                    desc = context.getString(R.string.tidal_error_sub_status_6001);
                    break;
                case 6002:
                    desc = context.getString(R.string.tidal_error_sub_status_6002);
                    break;
                case 6003:
                    desc = context.getString(R.string.tidal_error_sub_status_6003);
                    break;
                case 6004:
                    desc = context.getString(R.string.tidal_error_sub_status_6004);
                    break;
                case 6005:
                    desc = context.getString(R.string.tidal_error_sub_status_6005);
                    break;
    
                case 7001:
                    desc = context.getString(R.string.tidal_error_sub_status_7001);
                    break;
                case 7002:
                    desc = context.getString(R.string.tidal_error_sub_status_7002);
                    break;
                case 7003:
                    desc = context.getString(R.string.tidal_error_sub_status_7003);
                    break;
                case 7004:
                    desc = context.getString(R.string.tidal_error_sub_status_7004);
                    break;
                case 7005:
                    desc = context.getString(R.string.tidal_error_sub_status_7005);
                    break;
                case 7006:
                    desc = context.getString(R.string.tidal_error_sub_status_7006);
                    break;
                case 7007:
                    desc = context.getString(R.string.tidal_error_sub_status_7007);
                    break;
                    
                default:
                    // e.g. code -1 with sub-code 0 gives the no-connection text, but code -1 with
                    // sub-code 999 gives the 999 text.
                    int code = getCode();
                    if (code == -1) {
                        // no internet connection.
                        desc = context.getString(R.string.tidal_no_internet_connection);
                    }
                    else if (code == -2) {
                        desc = context.getString(R.string.tidal_network_error);
                    }
                    else {
                        // Any other pairing shows the stored detail, which is null after setError.
                        desc = getDetail();
                    }
                    break;
            }
        }
        return desc;
    }

    /**
     * Only sub-codes 6001 and 6002 count; the code, even 401, is not checked.
     */
    public boolean isSessionExpired() {
        int subCode = getSubCode();
        return (subCode == 6001 || subCode == 6002);
    }
}
