/*
 * Accepts a TOMMessage reply for sending; implementations decide how it is dispatched.
 */
package jallavex.tom.core;

import jallavex.tom.core.messages.TOMMessage;

public interface ReplyManager {

    void send(TOMMessage reply);

}
