/*
 * Worker thread that sends queued replies to clients. Producers call enqueue, which adds to an
 * unbounded queue and signals a condition. run waits on that condition and drains every pending
 * reply in one step. It then sends each reply outside the lock.
 */
package jallavex.tom.core;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.tom.core.messages.TOMMessage;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReplyThread extends Thread {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    protected final LinkedBlockingQueue<TOMMessage> replies;
    protected final ServerCommunicationSystem serverCommunication;

    protected final Lock queueLock = new ReentrantLock();
    protected final Condition notEmptyQueue = queueLock.newCondition();

    protected final Map<Integer, Channel> channels;


    ReplyThread(ServerCommunicationSystem serverCommunication) {
        this.serverCommunication = serverCommunication;
        this.replies = new LinkedBlockingQueue<TOMMessage>();
        channels = new HashMap<Integer, Channel>();
    }

    public void enqueue(TOMMessage reply) {
        queueLock.lock();
        try {
            replies.put(reply);
            // Signalling under queueLock pairs with the await in run; put does not block because
            // the queue has no capacity bound.
            notEmptyQueue.signalAll();
        } catch (InterruptedException ignore) {
            logger.warn("Interruption during enqueing replies.", ignore);
        } finally { queueLock.unlock(); }
    }

    @Override
    public void run() {
        while (true) {
            LinkedList<TOMMessage> repliesToSend = new LinkedList<TOMMessage>();
            try {
                queueLock.lock();
                while (replies.isEmpty())
                    notEmptyQueue.await(10, TimeUnit.MILLISECONDS);
                // Draining everything under the lock lets the sends run after unlock, so slow
                // network writes never hold up enqueue.
                replies.drainTo(repliesToSend);
            } catch (InterruptedException ignore) {
                logger.warn("Interruption during wait for new replies.", ignore);
            } finally { queueLock.unlock(); }

            for (TOMMessage reply : repliesToSend) {
                // Sends the reply's payload only to the id returned by getSender, over the clients
                // connection.
                this.serverCommunication.getClientsConn().send(new int[] { reply.getSender() }, reply.reply, true);
            }

        }
    }

}
