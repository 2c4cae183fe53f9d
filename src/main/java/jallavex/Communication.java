/*
 * Declares a single operation for handing a JallaVexMessage onward.
 */
package jallavex;

import jallavex.communication.message.JallaVexMessage;

public interface Communication {
	void sendMessage(JallaVexMessage msg);
}
