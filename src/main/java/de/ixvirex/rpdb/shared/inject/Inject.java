/*
 * Field marker kept at runtime for the injector. Both args and name default to none, so a bare
 * @Inject, as used in DependencyInjectorTest, sets neither.
 */
package de.ixvirex.rpdb.shared.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the DependencyInjector fills. A new object for the field is built with args
 * as its constructor arguments, or with name alone when a name is given (a logger's name).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

    String[] args() default {};

    String name() default "";
}
