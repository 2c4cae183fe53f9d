/*
 * A runnable, closeable queue consumer for system messages that can be paused and resumed.
 */
package jallavex.communication;

import java.io.Closeable;

public interface IncomingQueueProcessor<M extends SystemMessage> extends Runnable, Closeable {

    void pause();

    void resume();
}
