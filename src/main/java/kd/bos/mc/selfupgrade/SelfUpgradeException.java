/*
 * Unchecked failure of a self-upgrade, with a message and optionally its cause.
 */
package kd.bos.mc.selfupgrade;

public class SelfUpgradeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SelfUpgradeException(String message) {
        super(message);
    }

    public SelfUpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
