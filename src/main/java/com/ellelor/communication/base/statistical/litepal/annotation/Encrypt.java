package com.ellelor.communication.base.statistical.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be encrypted with the given algorithm.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Encrypt {
	// Algorithm name to apply to the field; it has no default, so every use must name one.
	String algorithm();
}
