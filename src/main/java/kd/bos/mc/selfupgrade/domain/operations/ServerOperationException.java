/*
 * Unchecked failure of a file operation on the server, carrying its cause.
 */
package kd.bos.mc.selfupgrade.domain.operations;

public class ServerOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServerOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
