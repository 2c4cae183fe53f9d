/*
 * Declares an empty, deprecated class with no fields or methods.
 */
package jallavex.group.management;

@Deprecated
public class DefaultServerGroupManager {}
