/*
 * Contract to turn state into a byte snapshot and install one.
 */
package jallavex.state.decisionlog;

public interface DecisionLogSnapshotter {
    byte[] createSnapshot();
    void installSnapshot(byte[] snapshot);
}
