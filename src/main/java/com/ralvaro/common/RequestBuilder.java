/*
 * Builds a URI from a scheme, host, optional port, path and query parameters, with chained setters
 * that all write into one Uri.Builder.
 */
package com.ralvaro.common;

import android.net.Uri;

/**
 * Builds a request URL from its parts; -1 as the port leaves the host's default.
 */
public class RequestBuilder {
    private Uri.Builder builder = new Uri.Builder();
    private String host;

    public RequestBuilder setScheme(String scheme) {
        builder.scheme(scheme);
        return this;
    }

    public RequestBuilder setHost(String host) {
        this.host = host;
        builder.encodedAuthority(host);
        return this;
    }

    /**
     * Rebuilds the authority from the host that setHost stored, so this must come after setHost;
     * host cam with port 8080 gives cam:8080, and -1 keeps the bare host.
     */
    public RequestBuilder setPort(int port) {
        if (port != -1) {
            builder.encodedAuthority(host + ":" + port);
        }
        return this;
    }

    public RequestBuilder setPath(String path) {
        builder.path(path);
        return this;
    }

    public RequestBuilder addParam(String name, String value) {
        builder.appendQueryParameter(name, value);
        return this;
    }
}
