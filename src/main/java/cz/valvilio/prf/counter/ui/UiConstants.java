/*
 * Shared CSS style class names; the private constructor prevents creating instances.
 */
package cz.valvilio.prf.counter.ui;

/**
 * Common user interface constants.
 */
public class UiConstants {

    public static final String CSS_CHANGED = "changed";
    public static final String CSS_BAD_INPUT = "badInput";

    private UiConstants() {
    }
}
