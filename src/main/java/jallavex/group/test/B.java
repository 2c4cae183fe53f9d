/*
 * Extends A with doB and asA, which returns an A.
 */
package jallavex.group.test;

public interface B extends A {
    void doB();

    A asA();
}
