/*
 * Standby variant of the reconfigurable located group view that carries an available view through
 * every change. Occupying, coordination steps and the one-step advance rules work as for the
 * non-standby class. Each returns a new instance built by construct, with the available view
 * passed on untouched. Coordination can be advanced either by epoch or by naming the coordinator
 * node.
 */
package jallavex.group;

import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;

import com.google.common.base.Objects;

public class DefaultReconfigurableStandbyGroupView extends AbstractReconfigurableStandbyGroupView<LocatedView, LocatedNodeIdentifier> implements ReconfigurableStandbyGroupView {

    private static final long serialVersionUID=-5214916421700781642L;

    public DefaultReconfigurableStandbyGroupView(LocatedView activeView, LocatedView passiveView, LocatedView transitionView, LocatedView availableView){
        super(activeView, passiveView, transitionView, availableView);
    }

    /**
     * Covers the index, view, active and passive views and an optional transition view;
     * availableView is left out here and in equals, matching the parent's equality.
     */
    @Override
    public int hashCode(){
        int result=17;
        result=37*result+this.index.hashCode();
        result=37*result+this.view.hashCode();
        result=37*result+this.activeView.hashCode();
        result=37*result+this.passiveView.hashCode();
        if(this.transitionView !=null) result=37*result+this.transitionView.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o){
        if(o==this)return true;
        if(!(o instanceof DefaultReconfigurableStandbyGroupView))return false;
        DefaultReconfigurableStandbyGroupView other=(DefaultReconfigurableStandbyGroupView)o;
        return this.index.equals(other.index) &&
                this.view.equals(other.view) &&
                this.activeView.equals(other.activeView) &&
                this.passiveView.equals(other.passiveView) &&
                Objects.equal(this.transitionView, other.transitionView);
    }

    @Override
    public ReconfigurableStandbyGroupView occupy(LocatedNodeIdentifier self){
        // Occupies all four views with the same node; a missing transition view stays missing.
        return new DefaultReconfigurableStandbyGroupView(activeView.occupy(self), passiveView.occupy(self), transitionView==null ? null : transitionView.occupy(self), availableView.occupy(self));
    }

    /**
     * Moves only the active view to the given epoch; the passive, transition and available views
     * are reused.
     */
    @Override
    public ReconfigurableStandbyGroupView nextGroupCoordination(int coordinationEpoch){
        return new DefaultReconfigurableStandbyGroupView(activeView.nextCoordination(coordinationEpoch), passiveView, transitionView, availableView);
    }

    /**
     * Works like the epoch overload, but tells the active view the new coordinator directly.
     */
    @Override
    public ReconfigurableStandbyGroupView nextGroupCoordination(NodeIdentifier coordinator){
        return new DefaultReconfigurableStandbyGroupView(activeView.nextCoordination(coordinator), passiveView, transitionView, availableView);
    }

    /**
     * Serves as the factory for every advance method; overriding it lets a subclass keep its own
     * type.
     */
    protected ReconfigurableStandbyGroupView construct(LocatedView activeView, LocatedView passiveView, LocatedView transitionView, LocatedView availableView){
        return new DefaultReconfigurableStandbyGroupView(activeView, passiveView, transitionView, availableView);
    }

    /**
     * Returns this for an equal view; otherwise the index must grow by exactly one, e.g. 7 to 8,
     * and the available view is kept.
     */
    @Override
    public ReconfigurableStandbyGroupView advanceActiveView(LocatedView nextActiveView) {
        if(activeView.equals(nextActiveView)) return this;
        if( activeView.getIndex()+1 != nextActiveView.getIndex() )
            throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        return construct(nextActiveView, passiveView, transitionView, availableView);
    }

    @Override
    public ReconfigurableStandbyGroupView advancePassiveView(LocatedView nextPassiveView) {
        if(passiveView.equals(nextPassiveView)) return this;
        if(passiveView.getIndex()+1 != nextPassiveView.getIndex())
            throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        return construct(activeView, nextPassiveView, transitionView, availableView);
    }

    /**
     * Checks only the sides that changed, so advancing passive 3 to 4 while active stays equal is
     * allowed; a changed side that skips an index makes the call throw.
     */
    @Override
    public ReconfigurableStandbyGroupView advanceActiveAndPassiveView(LocatedView nextActiveView, LocatedView nextPassiveView) {
        boolean activeViewEquals = activeView.equals(nextActiveView), passiveViewEquals = passiveView.equals(nextPassiveView);
        if(activeViewEquals && passiveViewEquals) return this;
        if(   ( !activeViewEquals && (activeView.getIndex()+1 != nextActiveView.getIndex()) )
           || ( !passiveViewEquals && (passiveView.getIndex()+1 != nextPassiveView.getIndex()) ) )
            throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        return construct(nextActiveView, nextPassiveView, transitionView, availableView);
    }

    /**
     * Without a transition view, passing null returns this and a first view must have index 0.
     * With one, an equal view returns this and only index plus one is accepted. The available view
     * is carried over in both cases.
     */
    @Override
    public ReconfigurableStandbyGroupView advanceTransitionView(LocatedView nextTransitionView) {
        if(transitionView ==null){
            if(nextTransitionView==null) return this;
            if(nextTransitionView.getIndex()!=0) throw new IllegalArgumentException("Can only advance to intitial transision view with id zero!");
        } else {
            if(transitionView.equals(nextTransitionView)) return this;
            if(transitionView.getIndex()+1 != nextTransitionView.getIndex())
                throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        }
        return construct(activeView, passiveView, nextTransitionView, availableView);
    }
}
