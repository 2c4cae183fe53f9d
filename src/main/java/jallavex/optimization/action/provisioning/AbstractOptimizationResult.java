/*
 * Holds the outcome of an optimization step as either a success carrying a value or a failure
 * carrying none. The no-argument constructor marks failure and the one-argument constructor marks
 * success. Hashing, equality and text all branch on that flag, and subclasses supply the type
 * check that equals relies on.
 */
package jallavex.optimization.action.provisioning;

import jallavex.optimization.action.OptimizationResult;

public abstract class AbstractOptimizationResult<R> implements OptimizationResult
{
    private static final long serialVersionUID = 8555079105836351586L;
    
    protected final R result;
    protected final boolean successful;
    
    public AbstractOptimizationResult()
    {
        successful = false;
        result = null;
    }
    
    public AbstractOptimizationResult(R result)
    {
        successful = true;
        this.result = result;
    }
    
    @Override
    public R getResult()
    {
        return result;
    }
    
    @Override
    public boolean wasSuccessful()
    {
        return successful;
    }
    
    @Override
    public int hashCode()
    {
        // Every failed result hashes to 0, which matches equals treating any two failures as
        // equal.
        if(!wasSuccessful())
            return 0;
        return result.hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        // Subclasses return null when o is not a comparable result of their kind, which makes
        // equals false.
        AbstractOptimizationResult<R> other = checkAndCastOtherForEquals(o);
        if(other == null)
            return false;
        if(!successful)
            return !other.successful;
        return result.equals(other.result);
    }
    
    protected abstract AbstractOptimizationResult<R> checkAndCastOtherForEquals(Object o);
    
    @Override
    public String toString()
    {
        if(wasSuccessful())
            return String.format("%s (SUCCESS): %s", getClass().getSimpleName(),
                result.toString());
        return String.format("%s (FAILURE)", getClass().getSimpleName());
    }
}
