package jallavex.group.view;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * Generic interface for a view that is only a structure
 * of nodes (without any additional notion).
 * 
 * @param <V> The type of the view (self)
 * @param <I> The type of the nodes of the view
 */
public interface GenericView<V extends GenericView<V, I>, I extends NodeIdentifier> extends Serializable {

  public int getIndex();

  public I getSelf();

  public I getNode(NodeIdentifier node);
  
  /**
   * Asks whether getSelf() is among the nodes; a view may be held by a node outside it.
   */
  public boolean isMember();

  public boolean isMember(NodeIdentifier node);

  /**
   * Excludes self only when self is a member.
   */
  public List<I> getOthers();

  public List<I> getNodes();
  
  public List<I> getMutableOthers();

  public List<I> getMutableNodes();

  public int getNodeCount();
  
  public boolean isEmpty();

  /**
   * Construct another view based on this view by switching
   * the self entity by another one.
   * 
   * @param node The other new self
   * @return The constructed view
   */
  V occupy(I node);
  
  /**
   * The node-changing operations below return a view of type V instead of a changed this.
   */
  public V removeNode(I removeNode);

  public V addNode(I addNode);

  public V addAndRemoveNode(I addNode, I removeNode);

  public V addTwoAndRemoveOneNode(I addNodeFirst, I addNodeSecond, I removeNode);

  public V addAndRemoveTwoNodes(I addNodeFirst, I addNodeSecond, I removeNodeFirst, I removeNodeSecond);

  /**
   * Varargs, so a call with no nodes is allowed.
   */
  public V filter(I... nodes);
  
}
