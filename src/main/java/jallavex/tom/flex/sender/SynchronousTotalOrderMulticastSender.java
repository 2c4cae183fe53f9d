/*
 * Blocking request interface built on response handling: each call takes a request payload and
 * returns reply bytes, with overloads for ordered, unordered and unordered-hashed invocation,
 * optionally with a message type or timeout.
 */
package jallavex.tom.flex.sender;

import jallavex.tom.core.messages.TOMMessageType;

public interface SynchronousTotalOrderMulticastSender extends ServiceResponseHandler {

	byte[] invokeOrdered(byte[] request);

	byte[] invokeOrdered(byte[] request, int timeout);

	byte[] invokeOrdered(byte[] request, TOMMessageType type);

	byte[] invokeOrdered(byte[] request, TOMMessageType type, int timeout);

	byte[] invokeUnordered(byte[] request);

	byte[] invokeUnordered(byte[] request, int timeout);

	byte[] invokeUnorderedHashed(byte[] request);

	byte[] invokeUnorderedHashed(byte[] request, int timeout);

}
