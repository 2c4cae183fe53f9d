/*
 * Serializes an optimization message with Java object serialization and multicasts it to the
 * replica group as an ordered optimization request. Each request is tracked as an asynchronous
 * inflight request, and its completion goes to the listener given at construction. send turns the
 * object into bytes and passes them to sendOptimizationMessageAsynchronously, which builds the
 * message from the inherited sender state (session counter, sequence and operation identifiers,
 * current view index) while holding canSendLock. sendWarmup uses the inherited asynchronous
 * invocation with an empty payload and the same listener.
 */
package jallavex.tom.flex.sender;

import jallavex.identity.ClientAddress;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.OrderedOptimizationMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class OptimizationProxy extends DefaultServiceProxy {

	protected final ServiceRequestCompletionListener listener;

	public OptimizationProxy(int processIdentifier, String configurationDirectory,
			ClientAddress clientAddress, ServiceRequestCompletionListener listener) {
		super(processIdentifier, configurationDirectory, clientAddress, null, null, false);
		// The same listener receives the outcome of both optimization and warmup requests.
		this.listener = listener;
	}

	public void send(OptimizationMessage message) {
		// If serialization fails, this empty array stays in place, so a message with zero-length
		// content is still multicast after the error is logged.
		byte[] content = new byte[0];
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(message);
			// The ObjectOutputStream buffers data, so it must be flushed before toByteArray;
			// otherwise the byte array could be incomplete.
			out.flush();
			bos.flush();
			content = bos.toByteArray();
		} catch (IOException cause) {
			logger.error("Could not serialize optimization message!", cause);
		}
		sendOptimizationMessageAsynchronously(content);
	}

	public void sendWarmup() {
		invokeAsynchronously(new byte[0], listener, TOMMessageType.WARMUP);
	}

	public int sendOptimizationMessageAsynchronously(byte[] content) {
		// canSendLock is held across identifier generation, registration and multicast, so these
		// steps cannot interleave with other sends that take the same lock.
		canSendLock.lock();
		try {
			int operationId = generateOperationId();
			OrderedOptimizationMessage message = new OrderedOptimizationMessage(
					self.getIdentifier(),
					sessionCounter.get(),
					generateSequenceIdentifier(TOMMessageType.OPTIMIZATION),
					operationId,
					content,
					groupManager.getIndex());
			AsynchronousInflightRequest inflightRequest = new AsynchronousInflightRequest(
					self,
					message,
					groupManager.getCurrentView().getActiveView(),
					groupManager.getCurrentView().getPassiveView(),
					listener
			);
			logger.debug("Storing request context for request {}.", message);
			// The request is stored under its operation id before the multicast, so it is already
			// present when any reply can arrive.
			inflightRequests.put(operationId, inflightRequest);
			if (currentClientMeasurements != null) {
				currentClientMeasurements.processServiceMessage(message);
			}
			multicast(message);
			// The returned id is the key under which the request sits in inflightRequests.
			return operationId;
		} finally {
			canSendLock.unlock();
		}
	}

}
