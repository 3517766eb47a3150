/*
 * Runtime annotation for fields, with elements for nullable, unique, a default value string and
 * ignore; unset elements take the defaults shown.
 */
package com.ellelor.communication.base.statistical.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {
	boolean nullable() default true;
	
	boolean unique() default false;
	
	String defaultValue() default "";
	
	boolean ignore() default false;
}
