/*
 * Maps replica and client nodes onto a fixed set of AWS regions and answers latency queries
 * between those regions from a static table. The static initializer turns each AwsRegion into a
 * location identifier and stores it at the region's latency index. As a result, the order of
 * LOCATIONS, the values in LOCATION_INDEX_MAPPING and the rows and columns of LATENCIES all line
 * up. Nodes get locations round-robin by identifier number, replicas counting from 0 and clients
 * from 1000. Latency lookups first check that both ends are known locations, then read the table,
 * and halve the round trip for a one-way value.
 */
package jallavex.location.provider;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.identity.TextualLocationIdentifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AwsLocationProvider extends AbstractLocationProvider {
	
	/**
	 * Round-trip latencies where the row is the source and the column is the destination, both in
	 * AwsRegion latency-index order, and the diagonal holds the value within one region. For
	 * example, row 0 (af-south-1), column 13 (eu-west-2) holds 151. Rows and columns must stay in
	 * step with the enum's latency indexes, because every lookup goes through
	 * LOCATION_INDEX_MAPPING.
	 */
	public static final int[][] LATENCIES = new int[][] {
					   
        //af-south-1  ap-east-1    ap-northeast-1 ap-northeast-2 ap-northeast-3 ap-south-1   ap-southeast-1 ap-southeast-2 ca-central-1   eu-central-1   eu-north-1  eu-south-1   eu-west-1    eu-west-2    eu-west-3   me-south-1    sa-east-1   us-east-1    us-east-2    us-west-1    us-west-2
        {9,             287,           357,           384,           362,           163,           221,           413,           226,           162,           180,          189,           159,         151,           157,          153,          334,          222,         234,           296,         279},           // af-south-1
        {280,             3,            49,            39,            42,           108,            47,           140,           191,           201,           221,          193,           224,         216,           210,          150,          303,          190,         177,           148,         138},          // ap-east-1
        {360,            50,            06,            35,            12,           134,            79,           113,           147,           226,           247,          219,           204,         212,           218,          169,          260,          147,         134,           111,         101},          // ap-northeast-1
        {390,            39,            36,            04,            33,           144,            82,           149,           175,           237,           256,          230,           232,         241,           247,          185,          287,          175,         163,           138,         128},          // ap-northeast-2
        {367,            43,            12,            32,            04,           128,            75,           121,           152,           230,           249,          222,           209,         218,           223,          159,          264,          152,         140,           112,         101},          // ap-northeast-3
        {168,           108,           133,           143,           128,             4,            62,           150,           220,           137,           155,          128,           156,         145,           138,           51,          334,          219,         229,           234,         224},          // ap-south-1
        {284,            47,            79,            83,            75,            62,             4,            95,           212,           159,           178,          150,           182,         173,           167,           98,          326,          224,         200,           180,         170},          // ap-southeast-1
        {416,           140,           113,           149,           121,           151,            95,             5,           200,           262,           297,          241,           258,         267,           281,          187,          314,          200,         190,           140,         142},          // ap-southeast-2
        {230,           190,           147,           175,           151,           219,           212,           200,             5,            93,           110,          102,            71,          79,            86,          166,          127,           16,          26,            81,          68},          // ca-central-1
        {167,           200,           226,           237,           229,           135,           159,           263,            93,             4,            24,           12,            26,          17,            11,           92,          208,           92,         101,           151,         147},          // eu-central-1
        {184,           219,           246,           256,           248,           155,           179,           297,           110,            23,             4,           31,            43,          33,            30,          112,          219,          111,         120,           178,         165},          // eu-north-1
        {191,           190,           217,           227,           221,           127,           149,           241,           102,            12,            32,            3,            35,          26,            19,           92,          216,          100,         110,           160,         157},          // eu-south-1
        {165,           224,           202,           231,           209,           154,           182,           259,            71,            28,            44,           36,             4,          14,            19,          101,          179,           69,          79,           139,         126},          // eu-west-1
        {155,           215,           211,           240,           217,           144,           173,           267,            79,            19,            35,           28,            14,           4,            11,           91,           189,           78,          87,           148,         135},          // eu-west-2
        {161,           208,           217,           246,           222,           138,           167,           281,            86,            12,            32,           21,            19,          12,             4,           85,          200,           84,          94,           145,         141},          // eu-west-3
        {155,           150,           168,           185,           163,            54,            95,           188,           169,            91,           113,           94,           101,          92,            86,            4,          283,          165,         175,           226,         221},          // me-south-1
        {339,           303,           259,           288,           265,           334,           326,           314,           128,           208,           219,          217,           180,         190,           200,          283,            5,          118,         128,           178,         183},          // sa-east-1
        {228,           191,           147,           176,           153,           222,           225,           201,            19,            93,           115,          102,            70,          80,            86,          166,          119,            6,          16,            65,          71},          // us-east-1
        {239,           180,           136,           165,           144,           230,           204,           192,            30,           106,           126,          113,            81,          89,            99,          177,          129,           16,           8,            58,          60},          // us-east-2
        {299,           148,           109,           137,           111,           233,           180,           140,            82,           151,           179,          160,           139,         148,           144,          224,          177,           63,          52,             4,         23},          // us-west-1
        {283,           138,            99,           127,           100,           222,           169,           141,            68,           147,           164,          157,           126,         135,           141,          221,          182,           69,          56,            23,            4}           // us-west-2
	};
	
    /**
     * One identifier per AwsRegion, stored at that region's latency index; the enum's indexes 0 to
     * 20 fill each of the 21 slots exactly once.
     */
    public static final LocationIdentifier[] LOCATIONS = new LocationIdentifier[AwsRegion.values().length];
    /**
     * Maps each location to its position in LOCATIONS, which is also its row and column in
     * LATENCIES; a LinkedHashMap keeps LOCATIONS order when iterated.
     */
    public static final Map<LocationIdentifier, Integer> LOCATION_INDEX_MAPPING;
    /**
     * Maps a region name code such as "us-east-1" to the same identifier instance that is stored
     * in LOCATIONS.
     */
    public static final Map<String, LocationIdentifier> LOCATIONIDENTIFIER_MAPPING = new HashMap<>();
    static {
        // Static initializers run in textual order, so LOCATIONS and LOCATIONIDENTIFIER_MAPPING
        // are already allocated when regions are placed here.
        for (AwsRegion awsRegion : AwsRegion.values()) {
            LOCATIONS[awsRegion.getLatencyIndex()] = new TextualLocationIdentifier(awsRegion.getName());
            LOCATIONIDENTIFIER_MAPPING.put(awsRegion.getName(), LOCATIONS[awsRegion.getLatencyIndex()]);
        }
        // Built from the filled array, so each position equals the latency index that the first
        // loop used for that region.
        LOCATION_INDEX_MAPPING = new LinkedHashMap<>();
        int index = 0;
        for (LocationIdentifier locationIdentifier : LOCATIONS) {
            LOCATION_INDEX_MAPPING.put(locationIdentifier, index++);
        }
    }

    /**
     * Wraps any non-negative index around the 21 locations, so 23 gives index 2 (ap-northeast-1);
     * a negative index leaves a negative remainder and the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static LocationIdentifier getLocationByIndex(int i) {
        return LOCATIONS[i % LOCATIONS.length];
    }

    /**
     * Returns null for a name that is not one of the AwsRegion name codes.
     */
    public static LocationIdentifier getLocationByName(String name) {
        return LOCATIONIDENTIFIER_MAPPING.get(name);
    }

    /**
     * Only the types "Replica" and "Client" are mapped; any other type throws
     * IllegalArgumentException.
     */
    protected LocationIdentifier mapNodeLocation(NodeIdentifier identifier) {
        // The type is compared with case-sensitive equals, and a null type throws
        // NullPointerException here.
        if (identifier.getType().equals("Replica"))
            return mapReplicaLocation(identifier);
        else if (identifier.getType().equals("Client"))
            return mapClientLocation(identifier);
        throw new IllegalArgumentException(String.format("Can't map node identifier: %s %s", identifier.getClass().getSimpleName(), identifier.identify()));
    }

    /**
     * Identifiers 1000 to 1020 map one-to-one onto the 21 locations; any other identifier only
     * logs a warning and still wraps, so 1025 gives (1025 - 1000) % 21 = 4, ap-northeast-3. An
     * identifier below 1000 yields a negative index and throws ArrayIndexOutOfBoundsException.
     */
    protected LocationIdentifier mapClientLocation(NodeIdentifier identifier) {
        // client identifiers start at 1000
        if (identifier.getIdentifier() < 1000 || identifier.getIdentifier() >= 1000 + AwsLocationProvider.LOCATIONS.length) {
            logger.warn("Client identifier {} is not between {} and {}! Do you know what you do?", identifier.identify(), 1000, 1000 + AwsLocationProvider.LOCATIONS.length - 1);
        }
        return LOCATIONS[(identifier.getIdentifier() - 1000) % LOCATIONS.length];
    }

    /**
     * Replica 0 gets af-south-1 and replica 20 gets us-west-2, while replica 21 wraps back to
     * af-south-1; a negative identifier throws ArrayIndexOutOfBoundsException.
     */
    protected LocationIdentifier mapReplicaLocation(NodeIdentifier identifier) {
        return LOCATIONS[identifier.getIdentifier() % LOCATIONS.length];
    }

    /**
     * Returns a fresh LinkedHashSet in latency-index order on each call, so callers can change it
     * without touching LOCATIONS.
     */
    @Override
    public Set<LocationIdentifier> getAvailableLocations() {
        return new LinkedHashSet<>(Arrays.asList(LOCATIONS));
    }

    @Override
    public LocationIdentifier getLocation(NodeIdentifier identifier) {
        return mapNodeLocation(identifier);
    }

    /**
     * Membership depends on the identifiers' equals and hashCode, so an equal identifier built
     * elsewhere also counts.
     */
    public boolean isContained(LocationIdentifier locationIdentifier) {
        return LOCATION_INDEX_MAPPING.containsKey(locationIdentifier);
    }

    /**
     * True only when the source and every listed destination are known; with no destinations this
     * reduces to isContained(source).
     */
    public boolean hasLatency(LocationIdentifier source, LocationIdentifier... locationIdentifiers) {
        if (!isContained(source)) return false;
        for (LocationIdentifier locationIdentifier : locationIdentifiers) {
            if (!isContained(locationIdentifier)) return false;
        }
        return true;
    }

    /**
     * Return round trip latency based on table, or -1 if unknown
     */
    public int getRoundTripLatency(LocationIdentifier source, LocationIdentifier destination) {
        // Example: af-south-1 to eu-west-2 reads row 0, column 13 and returns 151.
        if (hasLatency(source, destination))
            return LATENCIES[LOCATION_INDEX_MAPPING.get(source)][LOCATION_INDEX_MAPPING.get(destination)];
        else
            return -1;
    }

    /**
     * One-way latency is half the round trip using integer division, so 151 becomes 75.
     */
    public int getLatency(LocationIdentifier source, LocationIdentifier destination) {
        int roundtripLatency = getRoundTripLatency(source, destination);
        // The check is needed because -1 / 2 is 0 in Java, which would hide an unknown location.
        if (roundtripLatency < 0) return -1;
        else return roundtripLatency / 2;
    }
}
