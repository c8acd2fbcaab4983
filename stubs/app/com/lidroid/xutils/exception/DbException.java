/* Stand-in for xUtils 2's DbException (com.lidroid.xutils), which no registry serves: the checked
 * exception every DbUtils operation throws, usually wrapping an android.database.SQLException. */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    private static final long serialVersionUID = 1L;

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
