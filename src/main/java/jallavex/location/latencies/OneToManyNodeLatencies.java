/*
 * Records the latencies that one source node measured to other nodes in one optimization
 * iteration, together with a maximum latency. The maximum is either passed in or taken from the
 * measured values. sanitize builds a new instance that covers a given list of targets and fills in
 * missing or non-positive entries with a penalty based on that maximum. getBytes and fromBytes
 * write and read the source, the iteration, the map and the maximum in the same fixed order, and
 * fromBytes only admits allowed classes. equals and hashCode use only the iteration and the map.
 */
package jallavex.location.latencies;

import jallavex.consensus.ConsensusData;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.NodeLatencies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Contains latencies from a single node to multiple other nodes.
 */
public class OneToManyNodeLatencies extends NodeLatencies {
    private static final long serialVersionUID = 4541265555453673158L;

    /**
     * Used when the maximum taken from the measured values is not positive.
     */
    public static final int DEFAULT_MAXIMUM_LATENCY_MS = 1;

    protected final Map<NodeIdentifier, Integer> latencies;
    /**
     * The explicit constructor stores this value unchecked; the failed-quorum result of sanitize
     * stores -1 here.
     */
    protected final int maxLatency;

    public OneToManyNodeLatencies(NodeIdentifier source,
                                  int optimizationIteration,
                                  Map<NodeIdentifier, Integer> latencies,
                                  int maxLatency) {
        super(source, optimizationIteration);
        this.latencies = latencies;
        this.maxLatency = maxLatency;
    }

    /**
     * The maximum is taken from the map values. For example, {a=5, b=12} gives 12. An empty map
     * gives -1, and a map of all zeros gives 0; both cases log a warning and fall back to 1.
     */
    public OneToManyNodeLatencies(NodeIdentifier source,
                                  int optimizationIteration,
                                  Map<NodeIdentifier, Integer> latencies) {
        super(source, optimizationIteration);
        this.latencies = latencies;
        int maximum = -1;
        if (latencies.size() > 0) {
            maximum = Collections.max(latencies.values());
        }
        if (maximum > 0) {
            this.maxLatency = maximum;
        } else {
            logger.warn("Maximum latency for {} of {} is {}. Setting to default value {}!",
                    getClass().getSimpleName(), source.getName(), maximum, DEFAULT_MAXIMUM_LATENCY_MS);
            this.maxLatency = DEFAULT_MAXIMUM_LATENCY_MS;
        }
    }

    public Map<NodeIdentifier, Integer> getLatencies() {
        return latencies;
    }

    public int getMaxLatency() {
        return maxLatency;
    }

    /**
     * If the target is absent, get yields null, and unboxing that null throws a
     * NullPointerException. getLatency returns -1 instead.
     */
    public int getLatencyUnsafe(NodeIdentifier target) {
        return latencies.get(target);
    }

    public int getLatency(NodeIdentifier target) {
        if (!latencies.containsKey(target)) {
            return -1;
        }
        return latencies.get(target);
    }

    public int getNumberOfTargets() {
        return latencies.size();
    }

    /**
     * Builds a new instance with exactly one entry for each node in targets. Measured entries for
     * nodes outside that list are dropped, and missing or invalid entries are replaced with
     * maximum * penaltyFactor.
     */
    public OneToManyNodeLatencies sanitize(List<NodeIdentifier> targets, int valueQuorum, int penaltyFactor) {
        logger.info("Sanitizing {}.", toString());
        // The size check on its own also rejects an empty map when valueQuorum is 0 or negative.
        if (latencies.size() == 0 || latencies.size() < valueQuorum) {
            logger.error("{} measured only {} nodes and did not reach required value quorum {}!",
                    source.getName(), latencies.size(), valueQuorum);
            logger.error("{}", toString());
            // The failure result has an empty map and a maxLatency of -1, because the explicit
            // constructor does not apply the default of 1.
            return new OneToManyNodeLatencies(source, optimizationIteration, Collections.emptyMap(), -1);
        }

        int maximum = Collections.max(latencies.values());
        // If every measured value is zero or negative, the stored maxLatency becomes the basis for
        // penalties.
        if (maximum <= 0) {
            logger.warn("Setting maximum latency to {}, as maximum latency is {}! (Latencies: {})",
                    maxLatency, maximum, latencies.values());
            maximum = maxLatency;
        }

        Map<NodeIdentifier, Integer> sanitizedLatencies = new HashMap<>(targets.size());
        for (NodeIdentifier target : targets) {
            if (latencies.containsKey(target)) {
                if (latencies.get(target) > 0) {
                    sanitizedLatencies.put(target, latencies.get(target));
                } else if (latencies.get(target) <= 0) {
                    // The source's latency to itself is kept even when it is zero or negative.
                    if (source.equals(target)) {
                        sanitizedLatencies.put(target, latencies.get(target));
                    } else {
                        logger.warn("Node {} measured an invalid latency {} to {}. Replacing with max value {} * {}.!",
                                source, latencies.get(target), target.getName(), maximum, penaltyFactor);
                        // For example, maximum 40 with penaltyFactor 3 gives 120. The product uses
                        // int arithmetic and wraps on overflow.
                        sanitizedLatencies.put(target, maximum * penaltyFactor);
                    }
                }
            } else if (source.equals(target)) {
                // A missing entry for the source itself is filled with 0 and not penalized.
                sanitizedLatencies.put(target, 0);
            } else {
                logger.warn("Node {} measured no latency to {}. Replacing with max value {} * {}.!",
                        source, target.getName(), maximum, penaltyFactor);
                sanitizedLatencies.put(target, maximum * penaltyFactor);
            }
        }
        // The new instance carries the maximum that was used for the penalties, so sanitizing it
        // again penalizes from the same base.
        return new OneToManyNodeLatencies(source, optimizationIteration, sanitizedLatencies, maximum);
    }

    @Override
    public String toString() {
        // With two measured targets this gives, for example, "OneToManyNodeLatencies (n1, 3)
        // measuredLatencies=[(n2, 5), (n3, 7)]", in the map's iteration order. The list part is
        // left out when the map is empty.
        StringBuilder sb = new StringBuilder(String.format("%s (%s, %d)",
                getClass().getSimpleName(), source.getName(), optimizationIteration));
        if (latencies.size() > 0) {
            String separator = "";
            sb.append(" measuredLatencies=[");
            for (NodeIdentifier target : latencies.keySet()) {
                sb.append(String.format("%s(%s, %d)", separator, target.getName(), latencies.get(target)));
                separator = ", ";
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Reads the fields in the order that getBytes writes them. A rejected class raises
     * InvalidClassException, which is an IOException, so it also ends in a logged error and a null
     * return.
     */
    public static OneToManyNodeLatencies fromBytes(byte[] bytes) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             ObjectInputStream ois = new ObjectInputStream(bis) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc)
                         throws IOException, ClassNotFoundException {
                     if (!isPermittedClass(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "Class not permitted in latency data");
                     }
                     return super.resolveClass(desc);
                 }
             }) {
            return new OneToManyNodeLatencies(
                    (NodeIdentifier) ois.readObject(),
                    ois.readInt(),
                    (Map<NodeIdentifier, Integer>) ois.readObject(),
                    ois.readInt());
        } catch (IOException | ClassNotFoundException cause) {
            LoggerFactory.getLogger(ConsensusData.class).error("Could not deserialize consensus state!", cause);
            return null;
        }
    }

    /**
     * Primitive arrays such as "[I" or "[[B" pass directly. Object arrays such as
     * "[Ljava.lang.String;" are stripped to "java.lang.String" and judged by their package. Names
     * with no package are rejected.
     */
    private static boolean isPermittedClass(String className) {
        if (className.matches("\\[+[ZBCSIJFD]")) {
            return true;
        }
        String name = className.replaceFirst("^\\[+L", "");
        if (name.endsWith(";")) {
            name = name.substring(0, name.length() - 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String pkg = name.substring(0, dot);
        // java.lang and java.util must match exactly, so their subpackages are rejected; any
        // jallavex subpackage passes.
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.startsWith("jallavex.");
    }

    /**
     * The write order must match the read order in fromBytes. Flushing before toByteArray moves
     * buffered object data into bos. On failure the method returns an empty array, not null.
     */
    public byte[] getBytes() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(source);
            out.writeInt(optimizationIteration);
            out.writeObject(latencies);
            out.writeInt(maxLatency);
            out.flush();
            bos.flush();

            return bos.toByteArray();
        } catch (IOException cause) {
            logger.error("Could not serialize STOPDATA message!", cause);
            return new byte[0];
        }
    }

    @Override
    public boolean equals(Object o) {
        // source and maxLatency are not compared, so instances from different sources with the
        // same iteration and map are equal.
        if (o == this) {
            return true;
        } else if (!(o instanceof OneToManyNodeLatencies)) {
            return false;
        }
        OneToManyNodeLatencies other = (OneToManyNodeLatencies) o;
        return optimizationIteration == other.optimizationIteration && latencies.equals(other.latencies);
    }

    @Override @SuppressWarnings("NonFinalFieldReferenceInEquals")
    public int hashCode() {
        // Combines the same two fields that equals uses: 37 * (37 * 17 + iteration) + the map's
        // hash.
        int result = 17;
        result = 37 * result + optimizationIteration;
        result = 37 * result + latencies.hashCode();
        return result;
    }
}
