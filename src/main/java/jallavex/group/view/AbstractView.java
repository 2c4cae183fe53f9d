package jallavex.group.view;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract view class that holds the sorted nodes of a view,
 * the own node and the other nodes.
 *
 * @param <V> The type of the view (self)
 * @param <I> The type of the nodes within the view
 */
public abstract class AbstractView<V extends AbstractView<V, I>, I extends NodeIdentifier>
    implements GenericView<V, I>, Serializable {
  
  private static final long serialVersionUID = 563415753519921627L;

  protected final int index;

  /**
   * Transient, so a deserialized view has a null self while its nodes survive; isMember() then
   * asks the mapping about null.
   */
  protected final transient I self;
  
  /**
   * Maps each node to itself so getNode can turn any equal identifier into the view's own instance
   * of type I.
   */
  protected final Map<NodeIdentifier, I> mapping;
  
  protected final List<I> nodes;
  
  protected final List<I> others;
  
  public AbstractView(int index, I self, List<I> nodes) {
    this.index = index;
    this.self = self;
    this.mapping = new LinkedHashMap<>();
    // Sorting a copy relies on the node type's natural order and leaves the caller's list
    // untouched. The same nodes in any input order then give equal node lists and equal hash
    // codes.
    List<I> modifiableNodes = new ArrayList<>(nodes);
    Collections.sort(modifiableNodes);
    // Duplicate nodes collapse into one mapping entry but stay in nodes. getNodeCount and isEmpty
    // count distinct nodes only.
    for(I node : modifiableNodes) {
      this.mapping.put(node, node);
    }
    this.nodes = Collections.unmodifiableList(modifiableNodes);
    // When self is not a member, others is the very same list as nodes.
    if(this.mapping.containsKey(self)) {
      List<I> listCopy = new ArrayList<>(this.mapping.values());
      listCopy.remove(self);
      this.others = Collections.unmodifiableList(listCopy);
    } else {
      this.others = this.nodes;
    }
  }

  /**
   * Returns a modified view that has another self.
   */
  @Override
  public abstract V occupy(I node);

  @Override
  public int getIndex() {
    return this.index;
  }

  @Override
  public I getSelf() {
    return this.self;
  }

  @Override
  public I getNode(NodeIdentifier node) {
    return this.mapping.get(node);
  }
  
  @Override
  public boolean isMember() {
    return this.mapping.containsKey(this.self);
  }

  @Override
  public boolean isMember(NodeIdentifier node) {
    return this.mapping.containsKey(node);
  }

  @Override
  public List<I> getOthers() {
    return this.others;
  }

  @Override
  public List<I> getNodes() {
    return this.nodes;
  }
    
  @Override
  public List<I> getMutableOthers() {
    // Fresh copies, because the stored lists are unmodifiable.
    return new ArrayList<>(getOthers());
  }

  @Override
  public List<I> getMutableNodes() {
    return new ArrayList<>(getNodes());
  }

  @Override
  public int getNodeCount() {
    return this.mapping.size();
  }
  
  @Override
  public boolean isEmpty() {
    return this.mapping.size() <= 0;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Example: index 3 with nodes a and b gives "View#3 (n=2)[a, b]".
    sb.append(String.format("View#%d (n=%d)", this.index, getNodeCount()));
    String separator = "";
    sb.append("[");
    for(I node : this.nodes) {
      sb.append(separator);
      sb.append(String.format("%s", node.toString()));
      // Used on the next iteration to separate the
      // nodes in the view from each other
      separator = ", ";
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Uses index and the sorted nodes only, not self. Views that differ only in self, as occupy
   * produces, hash alike.
   */
  @Override
  public int hashCode() {
    int result = 17;
    result = 37 * result + this.index;
    for(I node : this.nodes) {
      result = 37 * result + node.hashCode();
    }
    return result;
  }
  
}
