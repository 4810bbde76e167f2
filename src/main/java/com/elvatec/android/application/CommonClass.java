/*
 * Holds two mutable URL strings, a next URL and a base URL, with plain accessors and no checks;
 * both start as null.
 */
package com.elvatec.android.application;

public class CommonClass
{
    private String next_url;
    public String getNext_url() {
        return next_url;
    }

    public void setNext_url(String next_url) {
        this.next_url = next_url;
    }

    private String base_url;
    public void setBase_url(String base_url) {
        this.base_url = base_url;
    }
    public String getBase_url() {
        return base_url;
    }
}
