/*
 * Result codes, each paired with the int that getCode returns; SUCCESS is 0.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyErrorCode {
    SUCCESS(0);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
