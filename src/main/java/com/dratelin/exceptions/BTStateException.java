package com.dratelin.exceptions;

/**
 * Bluetooth state related exception
 */
public class BTStateException extends Exception {
    /**
     * Checked, so callers must handle Bluetooth state failures explicitly.
     */
    public BTStateException(final String message) {
        super(message);
    }
}
