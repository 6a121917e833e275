/*
 * Delegates every conversion to a Spring DefaultConversionService owned by the instance; DEFAULT
 * gives one shared instance.
 */
package com.prirarix.jump.bp.util;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Converts values between types through Spring's conversion service.
 */
public class Conversion {

    public static final Conversion DEFAULT = new Conversion();

    private final ConversionService conversionService = new DefaultConversionService();

    /**
     * Null sources and type pairs with no converter are left to the service's own rules.
     */
    public Object convert(Object source, Class<?> targetType) {
        return this.conversionService.convert(source, targetType);
    }
}
