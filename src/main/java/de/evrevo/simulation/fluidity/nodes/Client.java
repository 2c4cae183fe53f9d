/*
 * Holds a node's identifier, its location and a map of numbered segments, assembled through the
 * nested Builder, which checks each segment before storing it. build() gives the new Client the
 * builder's own map rather than a copy, so segments added to the builder later also appear in that
 * client.
 */
package de.evrevo.simulation.fluidity.nodes;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import de.evrevo.simulation.xmr.ClientSegment;

import java.util.HashMap;
import java.util.Map;

public class Client {

  protected final NodeIdentifier identifier;
  protected final LocationIdentifier location;
  protected final Map<Integer, ClientSegment> segments;

  public static class Builder {

    protected final NodeIdentifier identifier;
    protected final LocationIdentifier location;
    protected final Map<Integer, ClientSegment> segments;

    public Builder(NodeIdentifier identifier, LocationIdentifier location) {
      this.identifier = identifier;
      this.location = location;
      this.segments = new HashMap<>();
    }

    /**
     * Checks run in a fixed order: duplicate key, then a negative key, then a null segment. Key 0
     * is accepted because only values below 0 fail. A null key passes containsKey and then throws
     * NullPointerException when it is unboxed for the sign check.
     */
    public Builder withSegment(Integer identifier, ClientSegment segment) {
      if (segments.containsKey(identifier)) {
        throw new IllegalArgumentException("Segment with identifier " + identifier + " already exists!");
      }

      if (identifier < 0) {
        throw new IllegalArgumentException("Segment identifier must be greater than 0!");
      }

      if (segment == null) {
        throw new IllegalArgumentException("Segment must not be null!");
      }

      segments.put(identifier, segment);

      return this;
    }

    public Client build() {
      return new Client(this);
    }
  }

  protected Client(Builder builder) {
    this.identifier = builder.identifier;
    this.location = builder.location;
    this.segments = builder.segments;
  }

  public NodeIdentifier getIdentifier() {
    return identifier;
  }

  public LocationIdentifier getLocation() {
    return location;
  }

  /**
   * Returns null for an unknown segment number. The int is boxed so it matches the Integer keys.
   */
  public ClientSegment getSegment(int identifier) {
    return segments.get(identifier);
  }

  /**
   * Returns the live map, so changes a caller makes to it reach this client.
   */
  public Map<Integer, ClientSegment> getSegments() {
    return segments;
  }
}
