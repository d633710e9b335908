// Stand-in for Google Play services' Api (stubs/): an API a client is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

    /**
     * The options an API is built with; the location API takes none.
     */
    public interface ApiOptions {
    }
}
