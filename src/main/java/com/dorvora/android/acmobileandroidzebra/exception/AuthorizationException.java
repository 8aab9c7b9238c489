/*
 * Signals an authorization failure as an IOException subtype, so it passes through existing I/O
 * throw clauses and catch blocks.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

import java.io.IOException;

public class AuthorizationException extends IOException {
    private static final long serialVersionUID = 8928689245363340568L;

    public AuthorizationException() {
        super();
    }

    public AuthorizationException(final Throwable throwable) {
        super(throwable);
    }

    /**
     * Wraps the given IOException as the cause.
     */
    public static AuthorizationException fromIOException(final IOException e) {
        return new AuthorizationException(e);
    }
}
