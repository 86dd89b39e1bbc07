/*
 * Runtime marker that ConsoleParser reads by reflection: on a method its names select the command,
 * on a parameter they select the option; required matters only on parameters.
 */
package de.ixvirex.rpdb.headless.console;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a console command (on a method) or one of its options (on a parameter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface ConsoleParsable {

    String shortName();

    String longName();

    boolean required() default false;
}
