/*
 * Implements A by printing the letter A to standard output.
 */
package jallavex.group.test;

public class AbstractA implements A {
    @Override
    public void doA() {
        System.out.println("A");
    }
}
