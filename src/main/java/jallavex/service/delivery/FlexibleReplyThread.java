/*
 * Worker thread that batches queued client replies and sends them through the server communication
 * system. enqueue adds a reply under queueLock and signals. run waits for the queue to fill,
 * drains everything at once, passes each reply through the shared listeners and sends it outside
 * the lock.
 */
package jallavex.service.delivery;

import jallavex.communication.CommunicationListener;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.client.SendData;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FlexibleReplyThread extends Thread {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	protected final LinkedBlockingQueue<SendData> replies;
	
	protected final FlexibleServerCommunicationSystem serverCommunication;
	
	protected final List<CommunicationListener> listeners;
	
	protected final Lock queueLock = new ReentrantLock();

    protected final Condition notEmptyQueue = queueLock.newCondition();
    
    protected final Map<Integer, Channel> channels;

	FlexibleReplyThread(FlexibleServerCommunicationSystem serverCommunication, List<CommunicationListener> listeners) {
		this.serverCommunication = serverCommunication;
		this.listeners = listeners;
		this.replies = new LinkedBlockingQueue<>();
		this.channels = new HashMap<>();		
	}
	
	public void enqueue(SendData reply) {
		this.queueLock.lock();
        try {
        	this.replies.put(reply);
        	this.notEmptyQueue.signalAll();
		} catch (InterruptedException ignore) {
	    	logger.warn("Interruption during enqueing replies.", ignore);
		} finally {
	        this.queueLock.unlock();
		}
	}
	
	@Override
	public void run() {
		// Runs for the life of the thread; no flag stops this loop.
		while(true) {
			java.util.LinkedList<SendData> sends = new LinkedList<>();
			try {
				queueLock.lock();
				while (replies.isEmpty()) {
					// Waits in 10 ms slices and rechecks, so a missed signal delays a reply by at
					// most one slice.
					notEmptyQueue.await(10, TimeUnit.MILLISECONDS);
				}
				// Drained under the lock but sent after releasing it, so enqueue is not blocked
				// during network sends.
				replies.drainTo(sends);			
			} catch (InterruptedException ignore) {
		    	// After an interrupt the batch is empty and the loop simply starts over.
		    	logger.warn("Interruption during wait for new replies.", ignore);
			} finally {
				queueLock.unlock();
			}
			for (SendData data : sends) {
				logger.debug("Sending reply {} to client {}.", data, data.getTarget());
				for (CommunicationListener listener : listeners) {
					// Each listener may replace the reply, and the next listener sees the replaced
					// one; whatever the last listener returns is what gets sent.
					data = listener.onSendServiceReply(data);
				}
				serverCommunication.send(data.getTarget(), data.getReply());
			}
			
		}
		
	}
	
	

}
