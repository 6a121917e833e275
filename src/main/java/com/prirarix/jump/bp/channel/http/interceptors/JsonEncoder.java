/*
 * Serializes any value to UTF-8 JSON bytes with Jackson and reports failures as JumpException
 * JUMPHP8011.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.channel.Transform;

/**
 * A value to UTF-8 JSON bytes.
 */
public class JsonEncoder implements Transform {

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean support(Object source) {
        // Accepts every source, so a value that cannot be serialized fails only in transform.
        return true;
    }

    @Override
    public Object transform(Object source, String target) throws JumpException {
        try {
            // The target argument is ignored, and a null source gives the bytes of null.
            return this.mapper.writeValueAsBytes(source);
        }
        catch (JsonProcessingException e) {
            throw new JumpException("JUMPHP8011", "encode json error", e);
        }
    }
}
