/*
 * Immutable, serializable record of where a decision was reached: the consensus instance, the
 * coordination epoch, and the view index and located view in force. toString prints all four
 * fields for logging.
 */
package jallavex.consensus;

import jallavex.group.GroupViewIndex;
import jallavex.group.view.LocatedView;

import java.io.Serializable;

public class DecisionInfo implements Serializable {

    private static final long serialVersionUID = -4451543049867417823L;

    protected final int consensusInstance;
    protected final int coordinationEpoch;
    protected final GroupViewIndex viewIndex;
    /**
     * Serializing this record also serializes the view, so writeObject throws
     * NotSerializableException unless every object reachable from it is serializable.
     */
    protected final LocatedView view;

    public DecisionInfo(int consensusInstance, int coordinationEpoch, GroupViewIndex viewIndex, LocatedView view) {
        this.consensusInstance = consensusInstance;
        this.coordinationEpoch = coordinationEpoch;
        this.viewIndex = viewIndex;
        this.view = view;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    public GroupViewIndex getViewIndex() {
        return viewIndex;
    }

    public LocatedView getView() {
        return view;
    }

    public int getCoordinationEpoch() {
        return coordinationEpoch;
    }

    @Override
    public String toString() {
        return String.format("%s [consensusInstance=%s, coordinationEpoch=%s, viewIndex=%s, view=%s]", 
                getClass().getSimpleName(), consensusInstance, coordinationEpoch, viewIndex, view);
    }
}
