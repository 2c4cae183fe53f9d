/*
 * Serializable identifier that can render itself as a string.
 */
package jallavex.identity;

import java.io.Serializable;

public interface Identifier extends Serializable {
    String identify();
}
