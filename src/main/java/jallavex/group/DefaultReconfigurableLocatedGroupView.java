/*
 * Concrete reconfigurable group view over located views that changes by building new instances
 * rather than mutating itself. Each advance method accepts either the current view, returning this
 * unchanged, or a view whose index is exactly one higher, and throws IllegalArgumentException
 * otherwise. The transition view may also start from null and must then begin at index 0. New
 * instances come from construct, so cached lists never outlive the views they came from.
 */
package jallavex.group;

import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;

import com.google.common.base.Objects;

public class DefaultReconfigurableLocatedGroupView extends AbstractReconfigurableGroupView<LocatedView, LocatedNodeIdentifier> implements ReconfigurableLocatedGroupView {

    private static final long serialVersionUID=-5214916421700781642L;

    public DefaultReconfigurableLocatedGroupView(LocatedView activeView, LocatedView passiveView, LocatedView transitionView){
        super(activeView, passiveView, transitionView);
    }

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
        if(!(o instanceof DefaultReconfigurableLocatedGroupView))return false;
        DefaultReconfigurableLocatedGroupView other=(DefaultReconfigurableLocatedGroupView)o;
        return this.index.equals(other.index) &&
                this.view.equals(other.view) &&
                this.activeView.equals(other.activeView) &&
                this.passiveView.equals(other.passiveView) &&
                Objects.equal(this.transitionView, other.transitionView);
    }

    @Override
    public ReconfigurableLocatedGroupView occupy(LocatedNodeIdentifier self){
        // Occupies all three views; a null transition view stays null.
        return new DefaultReconfigurableLocatedGroupView(activeView.occupy(self), passiveView.occupy(self), transitionView == null ? null : transitionView.occupy(self));
    }

    /**
     * Only the active view moves to the new epoch; the passive and transition views are reused as
     * they are.
     */
    @Override
    public ReconfigurableLocatedGroupView nextGroupCoordination(int coordinationEpoch){
        return new DefaultReconfigurableLocatedGroupView(activeView.nextCoordination(coordinationEpoch), passiveView, transitionView);
    }

    /**
     * Serves as the single factory for all advance methods, so a subclass that overrides it gets
     * its own type back from them.
     */
    protected ReconfigurableLocatedGroupView construct(LocatedView activeView, LocatedView passiveView, LocatedView transitionView){
        return new DefaultReconfigurableLocatedGroupView(activeView, passiveView, transitionView);
    }

    /**
     * Example: with the active view at index 4, a view at index 5 is accepted, while a different
     * view at index 4 or any view at 6 throws.
     */
    @Override
    public ReconfigurableLocatedGroupView advanceActiveView(LocatedView nextActiveView) {
        if(activeView.equals(nextActiveView)) return this;
        if( activeView.getIndex()+1 != nextActiveView.getIndex() )
            throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        return construct(nextActiveView, passiveView, transitionView);
    }

    @Override
    public ReconfigurableLocatedGroupView advancePassiveView(LocatedView nextPassiveView) {
        if(passiveView.equals(nextPassiveView)) return this;
        if(passiveView.getIndex()+1 != nextPassiveView.getIndex())
            throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        return construct(activeView, nextPassiveView, transitionView);
    }

    /**
     * Checks each side only if it differs, so active 4 to 5 with the passive view unchanged at 2
     * passes. If a changed side skips an index, the whole call throws and nothing is built.
     */
    @Override
    public ReconfigurableLocatedGroupView advanceActiveAndPassiveView(LocatedView nextActiveView, LocatedView nextPassiveView) {
        boolean activeViewEquals = activeView.equals(nextActiveView), passiveViewEquals = passiveView.equals(nextPassiveView);
        if(activeViewEquals && passiveViewEquals) return this;
        if(   ( !activeViewEquals && (activeView.getIndex()+1 != nextActiveView.getIndex()) )
           || ( !passiveViewEquals && (passiveView.getIndex()+1 != nextPassiveView.getIndex()) ) )
            throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        return construct(nextActiveView, nextPassiveView, transitionView);
    }

    /**
     * Without a transition view, passing null keeps this object and only an index-0 view may start
     * one; with an existing transition view, the usual one-step rule applies.
     */
    @Override
    public ReconfigurableLocatedGroupView advanceTransitionView(LocatedView nextTransitionView) {
        if(transitionView ==null){
            if(nextTransitionView==null) return this;
            if(nextTransitionView.getIndex()!=0) throw new IllegalArgumentException("Can only advance to intitial transision view with id zero!");
        } else {
            if(transitionView.equals(nextTransitionView)) return this;
            if(transitionView.getIndex()+1 != nextTransitionView.getIndex())
                throw new IllegalArgumentException("Can only advance views whose index is index is exactly one larger than the curent one!");
        }
        return construct(activeView, passiveView, nextTransitionView);
    }
}
