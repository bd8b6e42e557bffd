package org.zaldeto.agent.exception;

/**
 * Checked exception thrown by the management agent when an operation on the managed system
 * fails. Lower-level failures are wrapped as its cause.
 */
public class JimsManagementException extends Exception {

    public JimsManagementException(String message) {
        super(message);
    }

    public JimsManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public JimsManagementException(Throwable cause) {
        super(cause);
    }
}
