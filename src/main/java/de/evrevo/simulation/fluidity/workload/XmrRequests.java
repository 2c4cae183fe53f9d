/*
 * Fixed, serializable description of a request batch: how many requests, their size in bytes, the
 * delay in milliseconds, and whether they are read-only.
 */
package de.evrevo.simulation.fluidity.workload;

import java.io.Serializable;

public class XmrRequests implements Serializable {

  private static final long serialVersionUID = 5397305836864626242L;
  protected final int requestSizeBytes;
  protected final int requestCount;
  protected final long delayMs;
  protected final boolean isReadOnly;

  /**
   * Takes size before count, so the parser passes workload column 2 before column 1.
   */
  public XmrRequests(int requestSize, int requestCount, long delayMs, boolean isReadOnly) {
    this.requestSizeBytes = requestSize;
    this.requestCount = requestCount;
    this.delayMs = delayMs;
    this.isReadOnly = isReadOnly;
  }

  public int getRequestSizeBytes() {
    return requestSizeBytes;
  }

  public int getRequestCount() {
    return requestCount;
  }

  public long getDelayMs() {
    return delayMs;
  }

  public boolean isReadOnly() {
    return isReadOnly;
  }

  @Override
  public String toString() {
    return "XmrRequests [requestSizeBytes=" + requestSizeBytes + ", requestCount=" + requestCount + ", delayMs=" + delayMs + ", isReadOnly=" + isReadOnly + "]";
  }
}
