package jallavex.tom;

/**
 * Context of a request sent by a client.
 */
public class RequestContext {

}
