/*
 * Error details of a failed request: a code, a sub-code, a message and a detail text. The describe
 * methods take a Context but here just return the raw texts, and toString builds a log line.
 */
package com.pribenix.akconnect.model.request;

import android.content.Context;

import java.util.Locale;

public class ApiError {

    protected int code = 0;
    protected int subCode = 0;
    protected String message = null;
    protected String detail = null;

    public ApiError() {
        super();
    }

    public ApiError(final int code, final int subCode, final String message, final String detail) {
        super();
        this.code = code;
        this.subCode = subCode;
        this.message = message;
        this.detail = detail;
    }

    /**
     * Sets sub-code 0 and no detail; ApiRequest uses this with code -1.
     */
    public ApiError(final int code, final String message) {
        this(code, 0, message, null);
    }

    public int getCode() {
        return code;
    }

    /**
     * The context is unused here; subclasses can override this and describeDetail to use it.
     */
    public String describeMessage(final Context context) {
        return getMessage();
    }

    public int getSubCode() {
        return subCode;
    }

    public String getMessage() {
        return message;
    }

    public String describeDetail(final Context context) {
        return getDetail();
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        String result;
        // Code 0 reads as no error whatever the message holds.
        if (code == 0) {
            result = "NO Error!";
        } else {
            final StringBuilder strb = new StringBuilder();
            // E.g. new ApiError(-1, "Timeout") gives "Timeout(code: -1, subCode: 0)", with no
            // space before the parenthesis; a detail is appended after " - ".
            strb.append((detail == null) ? message : message + " - " + detail);
            // Locale.US keeps the numbers in ASCII digits whatever the device locale.
            strb.append(String.format(Locale.US, "(code: %d, subCode: %d)", code, subCode));
            result = strb.toString();
        }
        return result;
    }
}
