/*
 * Checked exception that pairs a descriptive message with its underlying cause.
 */
package cz.valvilio.prf.counter.exceptions;

public class DaoException extends Exception {

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
