/*
 * Rejects any administration attempt by throwing UnsupportedOperationException from doSomething.
 */
package jallavex.communication.server;

public class NoAdministrationCallback {

    public void doSomething() {
        throw new UnsupportedOperationException("View modifications with the trusted third party are not possible!");
    }

}
