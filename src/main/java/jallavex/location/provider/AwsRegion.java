package jallavex.location.provider;

/**
 * latencyIndex must equal the region's row and column in AwsLocationProvider.LATENCIES and be
 * unique from 0 upward, since LOCATIONS has one slot per constant, filled at that index.
 */
public enum AwsRegion {

    /*
    Name Code	    Name
    af-south-1	    Africa (Cape Town)
    ap-east-1	    Asia Pacific (Hong Kong)
    ap-northeast-1	Asia Pacific (Tokyo)
    ap-northeast-2	Asia Pacific (Seoul)
    ap-northeast-3	Asia Pacific (Osaka)
    ap-south-1	    Asia Pacific (Mumbai)
    ap-southeast-1	Asia Pacific (Singapore)
    ap-southeast-2	Asia Pacific (Sydney)
    ca-central-1	Canada (Central)
    eu-central-1	Europe (Frankfurt)
    eu-north-1	    Europe (Stockholm)
    eu-south-1	    Europe (Milan)
    eu-west-1	    Europe (Ireland)
    eu-west-2	    Europe (London)
    eu-west-3	    Europe (Paris)
    me-south-1	    Middle East (Bahrain)
    sa-east-1	    South America (Sao Paulo)
    us-east-1	    US East (N. Virginia)
    us-east-2	    US East (Ohio)
    us-west-1	    US West (N. California)
    us-west-2	    US West (Oregon)
     */

    AF_SOUTH_1("af-south-1", "Africa", "Cape Town", 0),
    AP_EAST_1("ap-east-1", "Asia Pacific", "Hong Kong", 1),
    AP_NORTHEAST_1("ap-northeast-1", "Asia Pacific", "Tokyo", 2),
    AP_NORTHEAST_2("ap-northeast-2", "Asia Pacific", "Seoul", 3),
    AP_NORTHEAST_3("ap-northeast-3", "Asia Pacific", "Osaka", 4),
    AP_SOUTH_1("ap-south-1", "Asia Pacific", "Mumbai", 5),
    AP_SOUTHEAST_1("ap-southeast-1", "Asia Pacific", "Singapore", 6),
    AP_SOUTHEAST_2("ap-southeast-2", "Asia Pacific", "Sydney", 7),
    CA_CENTRAL_1("ca-central-1", "Canada", "Central", 8),
    EU_CENTRAL_1("eu-central-1", "EU", "Frankfurt", 9),
    EU_NORTH_1("eu-north-1", "EU", "Stockholm", 10),
    EU_SOUTH_1("eu-south-1", "EU", "Milan", 11),
    EU_WEST_1("eu-west-1", "EU", "Ireland", 12),
    EU_WEST_2("eu-west-2", "EU", "London", 13),
    EU_WEST_3("eu-west-3", "EU", "Paris", 14),
    ME_SOUTH_1("me-south-1", "Middle East", "Bahrain", 15),
    SA_EAST_1("sa-east-1", "SA", "S\u00e3o Paulo", 16),
    US_EAST_1("us-east-1", "US East", "N. Virginia", 17),
    US_EAST_2("us-east-2", "US East", "Ohio", 18),
    US_WEST_1("us-west-1", "US West", "N. California", 19),
    US_WEST_2("us-west-2", "US West", "Oregon", 20);


    /**
     * The region code, such as "eu-west-1". This is distinct from Enum.name(), which returns the
     * constant name, such as EU_WEST_1.
     */
    protected final String name;
    protected final String region;
    protected final String city;

    protected final int latencyIndex;

    AwsRegion(String name, String region, String city, int latencyIndex) {
        this.name = name;
        this.region = region;
        this.city = city;
        this.latencyIndex = latencyIndex;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public int getLatencyIndex() {
        return latencyIndex;
    }
}
