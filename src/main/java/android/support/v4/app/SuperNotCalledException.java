package android.support.v4.app;

import android.util.AndroidRuntimeException;

/**
 * The exception that is thrown when a derived class has not called the
 * super's method.
 */
public class SuperNotCalledException extends AndroidRuntimeException {

    /**
     * Unchecked, so callers need not declare it. The fixed serial id keeps the serialized form
     * stable.
     */
    private static final long serialVersionUID = 1;

    /**
     * Constructs a new SuperNotCalledException with the supplied error message
     *
     * @param msg The error message.
     */
    public SuperNotCalledException(String msg)
    {
        super(msg);
    }
}
