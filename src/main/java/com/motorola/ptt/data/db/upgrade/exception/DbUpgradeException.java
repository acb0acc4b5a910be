/*
 * A checked exception that only wraps an underlying cause; it has no message of its own.
 */
package com.motorola.ptt.data.db.upgrade.exception;

/**
 * Raised when no upgrader can be built for a database version.
 */
public class DbUpgradeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbUpgradeException(Throwable cause) {
        super(cause);
    }
}
