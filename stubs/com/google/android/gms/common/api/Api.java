// Stand-in for Google Play services' Api (stubs/): names an API a client is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The options an API is built with; the location API takes none.
     */
    public interface ApiOptions {
    }
}
