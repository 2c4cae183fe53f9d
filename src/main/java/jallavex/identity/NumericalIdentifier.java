/*
 * An identifier that carries an int number and is ordered against other numerical identifiers.
 */
package jallavex.identity;

public interface NumericalIdentifier extends Identifier, Comparable<NumericalIdentifier> {

    public int getIdentifier();

}
