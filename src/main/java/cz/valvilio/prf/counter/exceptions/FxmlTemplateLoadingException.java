/*
 * Unchecked exception carrying a message plus the failure that caused it.
 */
package cz.valvilio.prf.counter.exceptions;

public class FxmlTemplateLoadingException extends RuntimeException {

    public FxmlTemplateLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
