package com.dratelin.exceptions;

/**
 * SDK Setup related run time exceptions
 */
public class SDKSetupException extends RuntimeException {

    /**
     * Unchecked, so setup failures propagate without throws clauses.
     */
    public SDKSetupException(final String message) {
        super(message);
    }

}
