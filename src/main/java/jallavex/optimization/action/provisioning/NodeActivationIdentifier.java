/*
 * Value key naming one activation by three parts: the local node, the backend location it talks to
 * and the optimization iteration. It is immutable and serializable. Its equals and hashCode cover
 * all three fields, so it can serve as a map key.
 */
package jallavex.optimization.action.provisioning;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;

public class NodeActivationIdentifier implements Serializable
{
    private static final long serialVersionUID = 582294847852119557L;
    
    protected final NodeIdentifier self;
    protected final LocationIdentifier backend;
    protected final int optimizationIteration;
    
    public NodeActivationIdentifier(NodeIdentifier self, LocationIdentifier backend, int optimizationIteration)
    {
        this.self = self;
        this.backend = backend;
        this.optimizationIteration = optimizationIteration;
    }
    
    public NodeIdentifier getSelf()
    {
        return self;
    }
    
    public LocationIdentifier getBackend()
    {
        return backend;
    }
    
    public int getOptimizationIteration()
    {
        return optimizationIteration;
    }
    
    @Override
    public int hashCode()
    {
        // This is a 17/37 hash over the same three fields that equals compares. For example,
        // iterations 3 and 4 with the same node and location give hashes that differ by 1.
        int result = 17;
        result = 37 * result + self.hashCode();
        result = 37 * result + backend.hashCode();
        result = 37 * result + optimizationIteration;
        return result;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        if(!(o instanceof NodeActivationIdentifier))
            return false;
        NodeActivationIdentifier other = (NodeActivationIdentifier)o;
        return self.equals(other.self) && backend.equals(other.backend) &&
            optimizationIteration == other.optimizationIteration;
    }

    @Override
    public String toString()
    {
        // Prints the location's identify() text, then the node name in parentheses, then the
        // iteration after #.
        return String.format("%s (%s(%s)#%d)", getClass().getSimpleName(), backend.identify(),
            self.getName(), optimizationIteration);
    }
}
