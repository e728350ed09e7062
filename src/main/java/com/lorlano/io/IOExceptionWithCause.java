/*
 * An IOException that can carry a cause, set with initCause after the message-only superclass
 * constructor runs.
 */
package com.lorlano.io;

import java.io.IOException;

public class IOExceptionWithCause extends IOException {
    public IOExceptionWithCause() {
    }

    public IOExceptionWithCause(String detailMessage) {
        super(detailMessage);
    }

    public IOExceptionWithCause(String detailMessage, Throwable throwable) {
        super(detailMessage);
        // This is allowed here because the superclass constructor left the cause unset, and a
        // cause can be set only once.
        initCause(throwable);
    }

    public IOExceptionWithCause(Throwable throwable) {
        initCause(throwable);
    }
}
