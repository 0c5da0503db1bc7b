/*
 * Stores a resource name and a string value through setters only; nothing here reads them back.
 */
package com.minetia.minni.beans;

public class Resource {
    private String resourceName;
    private String value;

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
