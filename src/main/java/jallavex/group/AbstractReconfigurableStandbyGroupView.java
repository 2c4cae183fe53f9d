/*
 * Extends the reconfigurable group view with a fourth, available view, and counts as standby the
 * nodes that are available but not otherwise members. Lookups fall through the active, passive and
 * available views in that order. Standby lists and available locations are derived on first use
 * and cached. The available view takes no part in equals or hashCode, so two instances differing
 * only there compare equal.
 */
package jallavex.group;

import jallavex.group.view.GenericLocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.placements.Placement;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractReconfigurableStandbyGroupView <V extends GenericLocatedView<V, I>, I extends LocatedNodeIdentifier> extends AbstractReconfigurableGroupView<V, I> implements GenericReconfigurableStandbyGroupView<V, I> {

    private static final long serialVersionUID=4052550874674512355L;

    protected final V availableView;
    protected List<I> allStandby;
    protected List<I> standbyOthers;

    protected List<LocationIdentifier> availableLocations;

    protected AbstractReconfigurableStandbyGroupView(V activeView, V passiveView, V transitionView, V availableView) {
        super(activeView, passiveView, transitionView);
        this.availableView=availableView;
    }

    @Override
    public V getAvailableView() {
        return availableView;
    }

    /**
     * Falls back to the available view last, so a node that is only available, including a standby
     * one, can still be resolved.
     */
    @Override
    public I getNode(NodeIdentifier node) {
        if(activeView.isMember(node))
            return activeView.getNode(node);
        else if(passiveView.isMember(node))
            return passiveView.getNode(node);
        else
            return availableView.getNode(node);
    }

    @Override
    public int getAvailableNodeCount() {
        return availableView.getNodeCount();
    }

    /**
     * Derived by subtraction rather than from getStandbyNodes: 10 available, 3 active and 2
     * passive give 5. This matches the standby list only when every active and passive node is
     * also in the available view.
     */
    @Override
    public int getStandbyNodeCount() {
        return availableView.getNodeCount()-this.getActiveNodeCount()-this.getPassiveNodeCount();
    }

    @Override
    public List<I> getAvailableNodes(){
        return availableView.getNodes();
    }

    @Override
    public List<I> getAvailableOthers(){
        return availableView.getOthers();
    }

    /**
     * Cached result of getComplementedImmutableList over getAvailableNodes and getAllNodes; built
     * on the first call and never refreshed.
     */
    @Override
    public List<I> getStandbyNodes() {
        if(this.allStandby==null) this.allStandby=getComplementedImmutableList(getAvailableNodes(), getAllNodes());
        return this.allStandby;
    }

    @Override
    public List<I> getStandbyOthers() {
        if(this.standbyOthers==null) this.standbyOthers=getComplementedImmutableList(getAvailableOthers(), getAllOthers());
        return this.standbyOthers;
    }

    @Override
    public boolean isAvailable(NodeIdentifier node) {
        return availableView.isMember(node);
    }

    /**
     * True only for available nodes that isAnyMember does not report as members.
     */
    @Override
    public boolean isStandby(NodeIdentifier node){
        return this.availableView.isMember(node) && !isAnyMember(node);
    }

    /**
     * Gives the index and the node counts of the four views, then lists the active, passive and
     * transition nodes as name (location) pairs joined by commas, e.g. n1 (L1), n2 (L2).
     */
    public String digest() {
        return String.format("%s (act: %d, pas: %d, tra: %d, ava: %d)%n - active: %s;%n - passive: %s;%n - transition: %s;",
                this.index.toString(),
                this.activeView.getNodeCount(),
                this.passiveView.getNodeCount(),
                this.transitionView.getNodeCount(),
                this.availableView.getNodeCount(),
                this.activeView.getNodes().stream().map(e -> e.getName()+" ("+e.getLocation().identify()+")").collect(Collectors.joining(", ")),
                this.passiveView.getNodes().stream().map(e -> e.getName()+" ("+e.getLocation().identify()+")").collect(Collectors.joining(", ")),
                this.transitionView.getNodes().stream().map(e -> e.getName()+" ("+e.getLocation().identify()+")").collect(Collectors.joining(", ")));
    }

    @Override
    public String toString(){
        return String.format("GroupView%s%n - active:%s;%n - passive:%s;%n - transition:%s;%n - available:%s;",
                this.index.toString(),
                this.activeView.toString(),
                this.passiveView.toString(),
                (this.transitionView !=null? this.transitionView.toString() : "null"),
                this.availableView.toString());
    }

    @Override
    public int hashCode(){
        int result=17;
        result=37*result+this.index.hashCode();
        result=37*result+this.activeView.hashCode();
        result=37*result+this.passiveView.hashCode();
        if(this.transitionView !=null)result=37*result+this.transitionView.hashCode();
        return result;
    }

    /**
     * Compares the same fields as the parent; the instanceof check is against this class, so a
     * plain reconfigurable view never equals a standby one.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o){
        if(o==this)return true;
        if(!(o instanceof AbstractReconfigurableStandbyGroupView))return false;
        AbstractReconfigurableStandbyGroupView<V, I> other = (AbstractReconfigurableStandbyGroupView<V, I>) o;
        return this.index.equals(other.index) &&
                this.view.equals(other.view) &&
                this.activeView.equals(other.activeView) &&
                this.passiveView.equals(other.passiveView) &&
                Objects.equal(this.transitionView, other.transitionView);
    }

    @Override
    public Placement getAvailablePlacement() {
        return this.availableView.getPlacement();
    }

    /**
     * Filled once from the available nodes in their order, one entry per node; the same list
     * instance is returned afterwards.
     */
    public List<LocationIdentifier> getAvailableLocations(){
        if(this.availableLocations==null){
            this.availableLocations=new ArrayList<>();
            for(I node : this.availableView.getNodes()) this.availableLocations.add(node.getLocation());
        }
        return this.availableLocations;
    }
}
