/*
 * Unchecked exception that pairs a descriptive message with its underlying cause.
 */
package cz.valvilio.prf.counter.exceptions;

public class FileExportException extends RuntimeException {

    public FileExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
