/*
 * Location identifier for one AwsRegion: it hands the region's name code to the
 * TextualNegativeSequenceIdentifier superclass and keeps the region itself for getRegion.
 */
package jallavex.location.provider;

import jallavex.identity.TextualNegativeSequenceIdentifier;
import jallavex.location.identity.LocationIdentifier;

public class AwsRegionIdentifier extends TextualNegativeSequenceIdentifier implements LocationIdentifier {

    private static final long serialVersionUID = 611077370534501162L;

    protected final AwsRegion region;

    public AwsRegionIdentifier(AwsRegion region) {
        super(region.name);
        this.region = region;
    }

    public AwsRegion getRegion() {
        return region;
    }
}
