package jallavex.authentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Common base of the central cryptographic helpers.
 *
 */
public abstract class Authenticator {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

}
