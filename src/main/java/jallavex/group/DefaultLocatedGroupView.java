/*
 * Group view with only an active and a passive view of located nodes and no transition view.
 * Changes return new instances: a coordination step advances just the active view, while occupying
 * a node applies to both views.
 */
package jallavex.group;

import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;

public class DefaultLocatedGroupView extends AbstractOptimizableGroupView<LocatedView, LocatedNodeIdentifier> implements LocatedGroupView {

    private static final long serialVersionUID=-6477035143256446661L;

    public DefaultLocatedGroupView(LocatedView activeView, LocatedView passiveView){
        super(activeView, passiveView);
    }

    /**
     * Unlike the reconfigurable views, this hash also covers view.
     */
    @Override
    public int hashCode(){
        int result=17;
        result=37*result+this.index.hashCode();
        result=37*result+this.view.hashCode();
        result=37*result+this.activeView.hashCode();
        result=37*result+this.passiveView.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o){
        if(o==this)return true;
        if(!(o instanceof DefaultLocatedGroupView))return false;
        DefaultLocatedGroupView other=(DefaultLocatedGroupView)o;
        return this.index.equals(other.index) &&
                this.view.equals(other.view) &&
                this.activeView.equals(other.activeView) &&
                this.passiveView.equals(other.passiveView);
    }

    /**
     * The passive view is passed on unchanged; only the active view moves to the given
     * coordination epoch.
     */
    @Override
    public LocatedGroupView nextGroupCoordination(int coordinationEpoch){
        return new DefaultLocatedGroupView(activeView.nextCoordination(coordinationEpoch), passiveView);
    }

    @Override
    public DefaultLocatedGroupView occupy(LocatedNodeIdentifier self){
        return new DefaultLocatedGroupView(activeView.occupy(self), passiveView.occupy(self));
    }
}
