/*
 * Checked exception for a JSON-RPC failure, carrying a primary code and a sub code that are set
 * once at construction, with or without a cause.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

public class JsonRpcException extends Exception {
    public final int code;
    public final int subCode;

    public JsonRpcException(final int code, final String detailMessage,
                            final int subCode) {
        super(detailMessage);
        this.code = code;
        this.subCode = subCode;
    }


    public JsonRpcException(final int code, final String detailMessage,
                            final int subCode, final Throwable throwable) {
        super(detailMessage, throwable);
        this.code = code;
        this.subCode = subCode;
    }
}
