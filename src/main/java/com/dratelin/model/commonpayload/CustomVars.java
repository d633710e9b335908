/*
 * Plain name/value bean with a no-arg constructor and setters, so Gson or callers can build it;
 * neither field is checked or defaulted.
 */
package com.dratelin.model.commonpayload;

/**
 * One name/value pair of the app's custom variables or of a custom event's tags.
 */
public class CustomVars {

    private String name;
    private String value;

    public CustomVars() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
