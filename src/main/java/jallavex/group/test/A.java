/*
 * Declares a single operation, doA, taking no arguments and returning nothing.
 */
package jallavex.group.test;

public interface A {
    public void doA();
}
