/*
 * Extends B with doC and asB, which returns a B.
 */
package jallavex.group.test;

public interface C extends B {
    void doC();

    B asB();
}
