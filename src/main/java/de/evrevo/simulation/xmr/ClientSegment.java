/*
 * Immutable holder of a request count, a request size and read-only and asynchronous flags; the
 * constructor stores the values as given, without range checks, and each getter returns one field.
 */
package de.evrevo.simulation.xmr;

public class ClientSegment {
    protected final int requestCount;
    protected final int requestSize;
    protected final boolean readOnly;
    protected final boolean isAsynchronous;

    public ClientSegment(int requestCount, int requestSize, boolean readOnly, boolean isAsynchronous) {
        this.requestCount = requestCount;
        this.requestSize = requestSize;
        this.readOnly = readOnly;
        this.isAsynchronous = isAsynchronous;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getRequestSize() {
        return requestSize;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAsynchronous() {
        return isAsynchronous;
    }
}
