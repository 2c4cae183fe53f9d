/*
 * Groups the target, current, active and passive coordinated placements of an exploration step
 * with the list of all located nodes; the constructor is protected, so instances come from the
 * nested Builder. A Builder either takes all five parts at once or copies them from an existing
 * instance, and its with-methods swap single parts before build. equals and hashCode cover all
 * five parts, toString prints each on its own line, and digest gives node counts plus the target.
 */
package jallavex.location.management.exploration;

import jallavex.location.LocatedNode;
import jallavex.location.placements.CoordinatedPlacement;

import java.io.Serializable;
import java.util.List;

public class ExplorationPlacements
	implements Serializable
{
	private static final long serialVersionUID = -4792851089536682357L;
	
	public static class Builder
	{
		protected CoordinatedPlacement targetPlacement;
		protected CoordinatedPlacement currentPlacement;
		protected CoordinatedPlacement activePlacement;
		protected CoordinatedPlacement passivePlacement;
		protected List<LocatedNode> allNodes;
		
		public Builder(CoordinatedPlacement targetPlacement, CoordinatedPlacement currentPlacement,
				CoordinatedPlacement activePlacement, CoordinatedPlacement passivePlacement, List<LocatedNode> allNodes)
		{
			this.targetPlacement = targetPlacement; 
			this.currentPlacement = currentPlacement;
			this.activePlacement = activePlacement;
			this.passivePlacement = passivePlacement;
			this.allNodes = allNodes;
		}
		
		/**
		 * Copies references, so the new builder and the source share the same placements and the
		 * same node list object.
		 */
		public Builder(ExplorationPlacements placements)
		{
			this.targetPlacement = placements.targetPlacement; 
			this.currentPlacement = placements.currentPlacement;
			this.activePlacement = placements.activePlacement;
			this.passivePlacement = placements.passivePlacement;
			this.allNodes = placements.allNodes;
		}
		
		/**
		 * Each with-method sets one part and returns this builder, so calls chain; new
		 * Builder(p).withTargetPlacement(t).build() keeps the other four parts of p.
		 */
		public Builder withTargetPlacement(CoordinatedPlacement targetPlacement)
		{ this.targetPlacement = targetPlacement; return this; }
		
		public Builder withCurrentPlacement(CoordinatedPlacement currentPlacement)
		{ this.currentPlacement = currentPlacement; return this; }
		
		public Builder withActivePlacement(CoordinatedPlacement activePlacement)
		{ this.activePlacement = activePlacement; return this; }
		
		public Builder withPassivePlacement(CoordinatedPlacement passivePlacement)
		{ this.passivePlacement = passivePlacement; return this; }
		
		public Builder withAllNodes(List<LocatedNode> allNodes)
		{ this.allNodes = allNodes; return this; }
		
		/**
		 * No field is checked here; equals, hashCode, toString and digest throw
		 * NullPointerException if any field is null.
		 */
		public ExplorationPlacements build() { return new ExplorationPlacements(this); }
	}
	
	protected final CoordinatedPlacement targetPlacement;
	protected final CoordinatedPlacement currentPlacement;
	protected final CoordinatedPlacement activePlacement;
	protected final CoordinatedPlacement passivePlacement;
	protected final List<LocatedNode> allNodes;
	
	protected ExplorationPlacements(Builder builder)
	{
		// Takes the builder's current values, so later with-calls on the same builder do not
		// change an instance already built, though the node list is still the object the builder
		// held.
		this.targetPlacement = builder.targetPlacement;
		this.currentPlacement = builder.currentPlacement;
		this.activePlacement = builder.activePlacement;
		this.passivePlacement = builder.passivePlacement;
		this.allNodes = builder.allNodes;
	}
	
	public CoordinatedPlacement getTargetPlacement() { return this.targetPlacement; }
	public CoordinatedPlacement getCurrentPlacement() { return this.currentPlacement; }
	public CoordinatedPlacement getActivePlacement() { return this.activePlacement; }
	public CoordinatedPlacement getPassivePlacement() { return this.passivePlacement; }
	public List<LocatedNode> getAllNodes() { return this.allNodes; }
	
	@Override
	public int hashCode()
	{
		int result = 17;
		// Uses the same 17/37 scheme over the same five parts that equals compares, so equal
		// instances hash alike.
		result = 37 * result + this.targetPlacement.hashCode();
		result = 37 * result + this.currentPlacement.hashCode();
		result = 37 * result + this.activePlacement.hashCode();
		result = 37 * result + this.passivePlacement.hashCode();
		result = 37 * result + this.allNodes.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		return origEquals(o);
	}

	public boolean origEquals(Object o)
	{
		if (o == this)
			return true;
		else if (!(o instanceof ExplorationPlacements))
			return false;
		else
		{
			ExplorationPlacements other = (ExplorationPlacements)o;
			// Compares all five parts with their own equals; list equality makes node order
			// significant.
			return (this.targetPlacement.equals(other.targetPlacement))
					&& (this.currentPlacement.equals(other.currentPlacement))
					&& (this.activePlacement.equals(other.activePlacement))
					&& (this.passivePlacement.equals(other.passivePlacement))
					&& (this.allNodes.equals(other.allNodes));
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(String.format("%s", this.getClass().getSimpleName()));
		// %n inserts the platform line separator, so the result spans six lines.
		sb.append(String.format("%nTarget: %s", targetPlacement.toString()));
		sb.append(String.format("%nCurrent: %s", currentPlacement.toString()));
		sb.append(String.format("%nActive: %s", activePlacement.toString()));
		sb.append(String.format("%nPassive: %s", passivePlacement.toString()));
		sb.append(String.format("%nNodes: %s", allNodes.toString()));
		return sb.toString();
	}
	
	public String digest()
	{
		// Prints node counts from the active, passive and current placements and the size of the
		// node list, then the full target; with 2, 1, 3 and 5 it reads ExplorationPlacements (act:
		// 2, pas: 1, cur: 3, ava: 5): followed by the target.
		return String.format("%s (act: %d, pas: %d, cur: %d, ava: %d): %s",
				this.getClass().getSimpleName(), activePlacement.getNodeCount(),
				passivePlacement.getNodeCount(), currentPlacement.getNodeCount(),
				allNodes.size(), targetPlacement.toString());
	}
}
