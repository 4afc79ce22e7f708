/*
 * Maps numeric status codes to named results, zero for success.
 */
package com.pribenix.akconnect.model.error;

import android.support.annotation.NonNull;

public enum ErrorCode {
    OK(0),
    ERROR_OCCURRED(1),
    SERVER_NOT_RESPOND(-1),
    FILE_NOT_FOUND(-2),
    MEDIA_UNSUPPORTED(-3),
    ;

    @NonNull
    public static ErrorCode fromCode(final int code) {
        for (ErrorCode item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return ERROR_OCCURRED;
    }

    private int code;

    ErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
