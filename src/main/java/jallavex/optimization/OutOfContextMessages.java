/*
 * Buffers optimization messages that belong to iterations other than the current one, keyed by
 * iteration. getMessagesFor hands over and removes the messages for one iteration and discards
 * those of older iterations. A single lock makes each method act atomically on both collections.
 */
package jallavex.optimization;

import jallavex.optimization.message.OptimizationMessage;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class OutOfContextMessages {

	protected final ReentrantLock messagesLock = new ReentrantLock();
	/**
	 * Tracks the iterations that have a list, so older ones can be found and pruned. An entry can
	 * outlive its map key, because getMessagesFor removes the key without touching this set.
	 */
	protected final Set<Integer> iterations = new HashSet<>();
	protected final Map<Integer, List<OptimizationMessage>> messages = Collections.synchronizedMap(new HashMap<>());

	public void addOutOfContextMessage(final OptimizationMessage message) {
		this.messagesLock.lock();
		try {
			// The list is created on the first message of an iteration; later messages for the
			// same iteration are appended in arrival order.
			if (!this.messages.containsKey(ObjectArguments.objectNotNull(message).getOptimizationIteration())) {
				this.messages.put(message.getOptimizationIteration(), new ArrayList<>());
				this.iterations.add(message.getOptimizationIteration());
			}
			this.messages.get(message.getOptimizationIteration()).add(message);
		} finally {
			this.messagesLock.unlock();
		}
	}

	/**
	 * With stored iterations 3, 5 and 7, a call for 5 drops 3 entirely, returns 5's list and
	 * removes it from the map, and leaves 7 for a later call.
	 */
	public List<OptimizationMessage> getMessagesFor(final int iteration) {
		this.messagesLock.lock();
		try {
			// Drop messages of iterations older than the requested one
			final Iterator<Integer> iterator = this.iterations.iterator();
			while (iterator.hasNext()) {
				final Integer storedIteration = iterator.next();
				if (storedIteration < iteration) {
					this.messages.remove(storedIteration);
					iterator.remove();
				}
			}
			if (!this.messages.containsKey(iteration)) {
				// An iteration with no buffered messages gets a new empty list, never null.
				return new ArrayList<>();
			}
			return this.messages.remove(iteration);
		} finally {
			this.messagesLock.unlock();
		}
	}
}
