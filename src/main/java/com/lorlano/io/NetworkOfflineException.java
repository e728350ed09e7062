/*
 * An IOExceptionWithCause subtype for an offline network; its constructors mirror the parent's and
 * forward to them.
 */
package com.lorlano.io;

public class NetworkOfflineException extends IOExceptionWithCause {
    public NetworkOfflineException() {
    }

    public NetworkOfflineException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkOfflineException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NetworkOfflineException(Throwable throwable) {
        super(throwable);
    }
}
