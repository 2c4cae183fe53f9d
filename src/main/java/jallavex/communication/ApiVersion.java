/*
 * Maps the single API version V1 between its integer number and its string name, with CURRENT
 * pointing at it.
 */
package jallavex.communication;

public enum ApiVersion {
    V1(1, "v1");

    public static final ApiVersion CURRENT = V1;

    private final int version;
    private final String name;

    ApiVersion(int version, String name) {
        this.version = version;
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    /**
     * Only 1 resolves to a constant; any other number, such as 0 or 2, throws
     * IllegalArgumentException.
     */
    public static ApiVersion fromVersion(int version) {
        switch (version) {
            case 1:
                return V1;
            default:
                throw new IllegalArgumentException(String.format("Unknown version detected! There is no API version with version %d.", version));
        }
    }
}
