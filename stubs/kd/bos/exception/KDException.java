/*
 * Stand-in for the platform's unchecked exception.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + String.format(errorCode.getMessage(), args));
    }
}
