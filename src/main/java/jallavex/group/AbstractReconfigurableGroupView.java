/*
 * Describes a group as an active, a passive and an optional transition view of located nodes, and
 * answers membership, node-list and placement queries by delegating to those views. The views and
 * the GroupViewIndex are fixed at construction. Derived lists, such as active-plus-transitioning
 * or coordinated nodes, are computed on first request and cached in protected fields. The cache
 * stays valid because the shown subclasses never alter a view in place; they build a new instance
 * for each change. Equality and hashing follow the index and the views.
 */
package jallavex.group;

import jallavex.group.view.GenericLocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.placements.CoordinatedBijectivePlacement;
import jallavex.location.placements.CoordinatedPlacement;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReconfigurableGroupView <V extends GenericLocatedView<V, I>, I extends LocatedNodeIdentifier> extends AbstractOptimizableGroupView<V, I> implements GenericReconfigurableGroupView<V, I> {


    private static final long serialVersionUID=4052550874674512355L;

    protected final V transitionView;

    protected List<I> coordinatedNodes;
    protected List<I> otherCoordinatedNodes;
    protected List<I> activeAndTransitioningNodes;
    protected List<I> otherActiveAndTransitioningNodes;

    /* wrapper constructor that allows to pass in group view index */
    protected AbstractReconfigurableGroupView(V activeView, V passiveView, V transitionView, GroupViewIndex index) {
        super(activeView, passiveView, index);
        this.transitionView=transitionView;
    }

    public AbstractReconfigurableGroupView(V activeView, V passiveView, V transitionView) {
        // The index records all three view indices; a missing transition view counts as -1.
        this(activeView, passiveView, transitionView, new GroupViewIndex(activeView.getIndex(), passiveView.getIndex(), transitionView == null ? -1 : transitionView.getIndex()));
    }

    @Override
    public V getTransitionView() {
        return this.transitionView;
    }

    /**
     * Looks in the active view first and otherwise asks the passive view; a node found only in the
     * transition view is not looked up there.
     */
    @Override
    public I getNode(NodeIdentifier node) {
        if(activeView.isMember(node))
            return activeView.getNode(node);
        else
            return passiveView.getNode(node);
    }

    @Override
    public int getTransitionNodeCount() {
        return this.transitionView.getNodeCount();
    }

    @Override
    public List<I> getTransitionNodes(){
        return this.transitionView.getNodes();
    }

    @Override
    public List<I> getTransitionOthers(){ return this.transitionView.getOthers(); }

    /**
     * Computed once from getActiveAndTransitioningNodes and getCoordinators through
     * getComplementedImmutableList, then reused; the other-nodes variant below does the same with
     * the others lists.
     */
    @Override
    public List<I> getCoordinatedNodes() {
        if(this.coordinatedNodes==null) this.coordinatedNodes=getComplementedImmutableList(getActiveAndTransitioningNodes(), getCoordinators());
        return this.coordinatedNodes;
    }

    @Override
    public List<I> getOtherCoordinatedNodes() {
        if(this.otherCoordinatedNodes==null) this.otherCoordinatedNodes=getComplementedImmutableList(getOtherActiveAndTransitioningNodes(), getCoordinators());
        return this.otherCoordinatedNodes;
    }

    @Override
    public boolean isTransitioning(NodeIdentifier node) {
        return this.transitionView.isMember(node);
    }

    /**
     * A missing transition view prints as null instead of failing.
     */
    @Override
    public String toString(){
        return String.format("GroupView%s%n - active:%s;%n - passive:%s;%n - transition:%s;", index.toString(), activeView.toString(), passiveView.toString(), (this.transitionView !=null? this.transitionView.toString() : "null"));
    }

    /**
     * Hashes the index, the active and passive views and, when present, the transition view;
     * equals checks those plus view, so equal objects still get equal hashes.
     */
    @Override
    public int hashCode(){
        int result=17;
        result=37*result+this.index.hashCode();
        result=37*result+this.activeView.hashCode();
        result=37*result+this.passiveView.hashCode();
        if(this.transitionView !=null)result=37*result+this.transitionView.hashCode();
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o){
        if(o==this)return true;
        // The check accepts any subclass instance, and Guava's Objects.equal lets two null
        // transition views match.
        if(!(o instanceof AbstractReconfigurableGroupView))return false;
        AbstractReconfigurableGroupView<V, I> other = (AbstractReconfigurableGroupView<V, I>) o;
        return this.index.equals(other.index) &&
                this.view.equals(other.view) &&
                this.activeView.equals(other.activeView) &&
                this.passiveView.equals(other.passiveView) &&
                Objects.equal(this.transitionView, other.transitionView);
    }

    /**
     * Builds a fresh bijective placement led by the current coordinator, holding the located nodes
     * of the active placement and then of the passive placement; transitioning nodes are not
     * added.
     */
    @Override
    public CoordinatedPlacement getPlacement() {
        CoordinatedPlacement result = new CoordinatedBijectivePlacement(getCoordinator());
        for(LocatedNode node : this.activeView.getPlacement().getLocatedNodes()) result.addNode(node);
        for(LocatedNode node : this.passiveView.getPlacement().getLocatedNodes()) result.addNode(node);
        return result;
    }

    @Override
    public CoordinatedPlacement getActivePlacement() {
        return this.activeView.getPlacement();
    }

    @Override
    public CoordinatedPlacement getPassivePlacement() {
        return this.passiveView.getPlacement();
    }

    @Override
    public CoordinatedPlacement getTransitionPlacement() {
        return this.transitionView.getPlacement();
    }

    /**
     * Returns a new list on each call, with active locations before passive ones; a location
     * shared by several nodes appears once per node.
     */
    @Override
    public List<LocationIdentifier> getLocations() {
        List<LocationIdentifier> result = new ArrayList<>();
        for(I node : this.activeView.getNodes()) result.add(node.getLocation());
        for(I node : this.passiveView.getNodes()) result.add(node.getLocation());
        return result;
    }

    /**
     * Joins the active nodes with the transition nodes via getJoinedImmutableList, built on the
     * first call and cached; getCoordinatedNodes is derived from this list.
     */
    @Override
    public List<I> getActiveAndTransitioningNodes() {
        if(this.activeAndTransitioningNodes==null) this.activeAndTransitioningNodes=getJoinedImmutableList(this.activeView.getNodes(), this.transitionView.getNodes());
        return this.activeAndTransitioningNodes;
    }

    @Override
    public List<I> getOtherActiveAndTransitioningNodes() {
        if(this.otherActiveAndTransitioningNodes==null) this.otherActiveAndTransitioningNodes=getJoinedImmutableList(this.activeView.getOthers(), this.transitionView.getOthers());
        return this.otherActiveAndTransitioningNodes;
    }

    /**
     * Plain membership check against the two views, not against the cached joined list.
     */
    @Override
    public boolean isActiveOrTransitioning(NodeIdentifier node) {
        return this.activeView.isMember(node) || this.transitionView.isMember(node);
    }
}
