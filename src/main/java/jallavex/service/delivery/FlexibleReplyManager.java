/*
 * Spreads outgoing client replies over a fixed pool of FlexibleReplyThread workers, each started
 * in the constructor with its own queue. send picks the next worker round-robin, and all workers
 * share one copy-on-write listener list, so listeners added later apply to replies sent
 * afterwards.
 */
package jallavex.service.delivery;

import jallavex.communication.CommunicationListener;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.client.SendData;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlexibleReplyManager {
	
	protected final LinkedList<FlexibleReplyThread> threads;
	
	protected final List<CommunicationListener> listeners;
	
	protected int iteration = 0;

	public FlexibleReplyManager(int numberOfReplyThreads, FlexibleServerCommunicationSystem serverCommunication) {
		this.threads = new LinkedList<>();
		this.listeners = new CopyOnWriteArrayList<>();
		for (int i = 0; i < numberOfReplyThreads; i++) {
			this.threads.add(new FlexibleReplyThread(serverCommunication, this.listeners));
		}
		for (FlexibleReplyThread t : this.threads) {
			t.start();
		}
	}
	
	public void send(SendData reply) {
		// The index moves before use: with three threads, sends go to threads 1, 2, 0, 1 and so
		// on; with no threads the modulo throws ArithmeticException.
		iteration = (iteration + 1) % threads.size();
		this.threads.get(iteration).enqueue(reply);
	}
	

	public void addCommunicationListener(CommunicationListener listener) {
		this.listeners.add(listener);
	}

	

}
