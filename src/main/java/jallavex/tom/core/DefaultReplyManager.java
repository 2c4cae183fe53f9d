/*
 * Spreads replies over a fixed pool of ReplyThreads, all started in the constructor, picking one
 * per reply in round-robin order.
 */
package jallavex.tom.core;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.tom.core.messages.TOMMessage;

import java.util.LinkedList;

public class DefaultReplyManager implements ReplyManager {

    protected final LinkedList<ReplyThread> threads = new LinkedList<ReplyThread>();
    protected int iteration = 0;


    public DefaultReplyManager(int numberOfReplyThreads,
                               ServerCommunicationSystem serverCommunication) {
        for (int i = 0; i < numberOfReplyThreads; i++)
            threads.add(new ReplyThread(serverCommunication));

        for (ReplyThread t : threads)
            t.start();
    }

    @Override
    public void send(TOMMessage reply) {
        iteration++;
        // With 3 threads, iterations 1, 2, 3 pick threads 1, 2, 0. floorMod keeps the index
        // non-negative after the counter overflows. A pool of zero threads makes this throw
        // ArithmeticException.
        threads.get(Math.floorMod(iteration, threads.size())).enqueue(reply);
    }

}
