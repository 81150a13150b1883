/*
 * A runtime-visible, inherited annotation holding namespace, type and method numbers, each
 * defaulting to -1, plus assembly, type-name and method-definition strings, each defaulting to
 * empty.
 */
package net.vx4.lib.smartcard.netcard.core;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented @Inherited @Retention(RetentionPolicy.RUNTIME)
public @interface RemoteAttribute {
	int namespace() default -1;
	int type() default -1;
	int method() default -1;
	String assembly() default "";
	String typeName() default "";
	String methodDef() default "";
}
