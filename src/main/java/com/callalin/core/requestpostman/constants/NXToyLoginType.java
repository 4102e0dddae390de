/*
 * Login types, each paired with the int that getValue returns; LoginTypeNotLogined is 0.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyLoginType {
    LoginTypeNotLogined(0);

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
