/*
 * Carries a LocationOptimizationPlan for one optimization iteration, tagged as
 * MessageType.LocationPlanningMessage with ApiVersion.CURRENT. On both write paths the plan is
 * written after the AbstractOptimizationMessage fields. readExternal reads it back from that
 * position once the superclass fields are consumed.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class LocationPlanningMessage extends AbstractOptimizationMessage {
    protected LocationOptimizationPlan optimizationPlan;

    /**
     * Leaves optimizationPlan null until readExternal fills it after the superclass fields.
     */
    public LocationPlanningMessage() {}

    public LocationPlanningMessage(final NodeIdentifier sender,
                                   final int optimizationIteration,
                                   final LocationOptimizationPlan optimizationPlan) {
        super(MessageType.LocationPlanningMessage, ApiVersion.CURRENT, sender, optimizationIteration);
        this.optimizationPlan = optimizationPlan;
    }

    public LocationOptimizationPlan getOptimizationPlan() {
        // Hands out the stored plan reference itself, without copying.
        return this.optimizationPlan;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        oos.writeObject(optimizationPlan);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(optimizationPlan);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Has to follow super.readExternal, since the plan is the last object in the stream. A
        // non-plan object throws ClassCastException here.
        optimizationPlan = (LocationOptimizationPlan) in.readObject();
    }

    @Override
    public String toString() {
        return "OptimizationMessage [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + ", plan=" + optimizationPlan + "]";
    }
}
