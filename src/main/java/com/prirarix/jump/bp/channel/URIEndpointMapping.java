/*
 * Finds the endpoint for a request from the URI string a subclass takes out of the channel
 * context. An exact key lookup in the map comes first, and only on a miss is each key tried as an
 * Ant pattern against the URI. The first pattern that matches wins. The setter replaces the whole
 * map.
 */
package com.prirarix.jump.bp.channel;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * Maps a request's URI to an endpoint: an exact key first, then the keys as Ant patterns in
 * their order.
 */
public abstract class URIEndpointMapping<Req, Resp> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final PathMatcher pathMatcher = new AntPathMatcher();

    private Map<String, Endpoint> endpoints = Collections.emptyMap();

    public void setEndpoints(Map<String, Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    protected abstract String getURIString(ChannelContext<Req, Resp> context);

    public Endpoint mapping(ChannelContext<Req, Resp> context) {
        String uri = this.getURIString(context);
        Endpoint endpoint = this.endpoints.get(uri);
        if (endpoint == null) {
            for (Map.Entry<String, Endpoint> entry : this.endpoints.entrySet()) {
                if (this.pathMatcher.match(entry.getKey(), uri)) {
                    return entry.getValue();
                }
            }
        }
        // Null when no key equals the URI and no pattern matches, as always with the default empty
        // map.
        return endpoint;
    }
}
