package com.mivetix.tangodriver.services;

public class DriverServiceException extends Exception {
    /**
     * Constructs a new {@code Exception} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public DriverServiceException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace, the
     * specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public DriverServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace, the
     * specified cause and a detail message of {@code (throwable==null ? null :
     * throwable.toString())} which typically contains the class and detail
     * message of {@code throwable}.
     *
     * @param throwable the cause of this exception.
     */
    public DriverServiceException(Throwable throwable) {
        super(throwable);
    }
}
