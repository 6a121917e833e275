package com.prirarix.jump.bp.core;

/**
 * The work of a business process. Which public method runs, taking one Context, is set by
 * configuration.
 */
public interface Action {
}
