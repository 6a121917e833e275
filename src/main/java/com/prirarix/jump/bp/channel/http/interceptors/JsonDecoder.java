/*
 * Parses JSON text into a Map with Jackson. Null or blank text gives null, and malformed JSON
 * becomes JumpException JUMPHP7002.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.channel.Transform;

import java.io.IOException;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * JSON text to a Map; an empty text gives null.
 */
public class JsonDecoder implements Transform {

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean support(Object source) {
        return source instanceof String;
    }

    @Override
    public Object transform(Object source, String target) throws JumpException {
        // Check support first: a source that is not a String fails this cast with
        // ClassCastException.
        String json = (String) source;
        // hasText is false for null, empty and whitespace-only strings, so all of them give null
        // instead of a parse error.
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            // A top-level JSON array or scalar cannot bind to Map and fails as JUMPHP7002.
            return this.mapper.readValue(json, Map.class);
        }
        catch (IOException e) {
            throw new JumpException("JUMPHP7002", "decode json error", e);
        }
    }
}
