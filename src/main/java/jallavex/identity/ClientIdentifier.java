/*
 * Identifier of type "Client". The number goes through IntArguments.intAboveLowerBound with bound
 * 999 before it is used, and the name becomes, for example, "Client1000".
 */
package jallavex.identity;

import de.evrevo.util.arguments.IntArguments;

public class ClientIdentifier extends AbstractNodeIdentifier {

    private static final long serialVersionUID = 611077370534501161L;
    
    public ClientIdentifier(final int identifier) {
    	super(IntArguments.intAboveLowerBound(identifier, 999), "Client");
    }

}
