/*
 * Lets a location be identified by a text name, reusing TextualIdentifier for the name and marking
 * it as a LocationIdentifier.
 */
package jallavex.location.identity;

import jallavex.identity.TextualIdentifier;

/**
 * {@link TextualLocationIdentifier}s identify locations by a name.
 *
 */
public class TextualLocationIdentifier extends TextualIdentifier implements LocationIdentifier {
    private static final long serialVersionUID = -7032281245197032703L;

    public TextualLocationIdentifier(String name) {
        super(name);
    }
}
