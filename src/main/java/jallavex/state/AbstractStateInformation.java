/*
 * Declares a public class with no members of its own.
 */
package jallavex.state;

public class AbstractStateInformation {

}
