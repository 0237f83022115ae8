package com.miriria.importd.http.models;

/**
 * A name and value of a batch request to the HTTP source.
 */
public class Metadata {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
