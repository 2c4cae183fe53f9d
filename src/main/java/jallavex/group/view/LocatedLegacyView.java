package jallavex.group.view;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.identity.NodeLocationIdentifier;
import jallavex.location.placements.BijectivePlacement;
import jallavex.location.placements.Placement;
import jallavex.reconfiguration.views.DefaultView;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a legacy view that additionally holds
 * a location for each process.
 * 
 * This view does not know whether it is applied for
 * an application node or proxy client node.
 * 
 */
@Deprecated
public class LocatedLegacyView extends DefaultView {

  private static final long serialVersionUID = 6653696732761239705L;

  /**
   * Map from all processes to their location
   */
  protected final Map<Integer, LocationIdentifier> locations;

  /**
   *  Initializes an empty view without a current system replica.
   */
  public LocatedLegacyView() {
    // Starts with no locations, so getLocation returns null for every id until nodes are added.
    this.locations = new HashMap<>();
  }

  /**
   * Initializes a view with the given processes, each located
   * at its own node location.
   *
   * @param processes The ids of the processes making up the view
   * @param addresses The socket addresses of the processes sorted according to
   *          process id
   */
  public LocatedLegacyView(int[] processes, InetSocketAddress[] addresses) {
    super(processes, addresses);
    this.locations = new HashMap<>();
    // Every process gets a location built from its own replica identifier, so each process stands
    // at its own location.
    for(int i = 0; i < this.processes.length; i++) {
      this.locations.put(processes[i], new NodeLocationIdentifier(NodeIdentifier.replica(processes[i])));
    }
  }

  /**
   * Initializes a view
   *
   * @param id The id of this view
   * @param processes The ids of the processes making up the view
   * @param f The threshold of faulty replicas
   * @param addresses The socket addresses of the processes sorted according to
   *          process id
   * @param locations The locations of the processes sorted according to
   *          process id
   */
  public LocatedLegacyView(int id, int[] processes, int f, InetSocketAddress[] addresses, LocationIdentifier[] locations) {
    super(id, processes, f, addresses);
    this.locations = new HashMap<>();
    // Pairs locations[i] with processes[i]. locations must be at least as long as processes and in
    // the same order.
    for(int i = 0; i < this.processes.length; i++) {
      this.locations.put(processes[i], locations[i]);
    }
  }

  /**
   * Returns a new View without the node specified.
   * Returns same if the node is not there.
   * 
   * @param id The node to remove
   * @return A new view without the node.
   */
  public LocatedLegacyView removeNode(int id) {
    // Returns this same instance when id is absent.
    int removeIndex = -1;
    for (int i = 0; i < this.processes.length; i++) {
      if (this.processes[i] == id)
        removeIndex = i;
    }
    if (removeIndex == -1) {
      return this; // Nothing to remove
    }
    int[] newNodes = new int[this.processes.length - 1];
    LocationIdentifier[] newLocations = new LocationIdentifier[this.processes.length - 1];
    InetSocketAddress[] newAddresses = new InetSocketAddress[this.processes.length - 1];
    // delta counts skipped entries so later entries move down one slot and keep their order.
    // Example: [0,1,2,3] without 2 gives [0,1,3].
    int delta = 0;
    for (int i = 0; i < this.processes.length; i++) {
      if (i == removeIndex) {
        delta++;
      } else {
        newNodes[i - delta] = this.processes[i];
        newLocations[i - delta] = this.locations.get(this.processes[i]);
        newAddresses[i - delta] = this.addresses.get(this.processes[i]);
      }
    }
    // The new view gets id + 1 and keeps f.
    return new LocatedLegacyView(this.id + 1, newNodes, f, newAddresses, newLocations);
  }
  
  /**
   * Returns the filtered view that only contains the 
   * specified nodes. The filtered view will have 
   * the same index as the other view.
   * 
   * Removes all other nodes.
   * 
   * @param nodes nodes
   * @return The filtered view
   */
  public LocatedLegacyView filter(int... nodes) {
    // Keeps this view's id and f.
    return this.filter(this.id, this.f, nodes);
  }

  /**
   * Returns the filtered view that only contains the 
   * specified nodes, with the given id and f.
   * 
   * Removes all other nodes.
   * 
   * @param nodes nodes
   * @return The filtered view
   */
  public LocatedLegacyView filter(int id, int f, int... nodes) {
    // The first pass sizes the arrays by counting arguments that are members; non-members are
    // dropped.
    int filteredNodes = 0;
    for(int node : nodes) {
      if(this.isMember(node)) {
        filteredNodes++;
      }
    }
    int[] newNodes = new int[filteredNodes];
    LocationIdentifier[] newLocations = new LocationIdentifier[filteredNodes];
    InetSocketAddress[] newAddresses = new InetSocketAddress[filteredNodes];
    int notcontained = 0;
    // The result keeps argument order, not sorted order: on view [1,2,3], filter(3,5,1) gives
    // [3,1]. A member passed twice appears twice.
    for (int i = 0; i < nodes.length; i++) {
      if (this.isMember(nodes[i])) {
        newNodes[i - notcontained] = nodes[i];
        newLocations[i - notcontained] = this.locations.get(nodes[i]);
        newAddresses[i - notcontained] = this.addresses.get(nodes[i]);
      } else {
        notcontained++;
      }
    }
    // id and f are taken as given, not incremented.
    return new LocatedLegacyView(id, newNodes, f, newAddresses, newLocations);
  }

  /**
   * Returns a new View, that will contain the other node that is specified within
   * the other view. Returns same if the node is there.
   * 
   * @param add The node to add
   * @param view The view that contains the node
   * @return A new view with the node.
   */
  public LocatedLegacyView addNode(int add, LocatedLegacyView view) {
    // Location and address are read from the given view, so add must be a member there; otherwise
    // IllegalArgumentException.
    if(!view.isMember(add)) {
      throw new IllegalArgumentException(String.format("Cant fetch information about %d from %s!", add, view.toString()));
    }
    return addNode(add, view.getLocation(add), view.getAddress(add));
  }

  /**
   * Returns a new View with added nodes. Returns the original instance if the node is already there
   *
   * @param add The nodes to add
   *
   * @return A new view containing all nodes of this view and all added nodes.
   *         Returns the current view if not new nodes are added
   */
  public LocatedLegacyView addNode(int add, LocationIdentifier location, InetSocketAddress address) {
    List<Integer> nodesList = Arrays.stream(this.processes).boxed().collect(Collectors.toList());
    // When add is already a member, this instance is returned and location and address are
    // ignored.
    if (nodesList.contains(add)) {
      return this; // Nothing to add
    }
    nodesList.add(add);
    // Sorted so the new node lands in process-id order; example [1,4] plus 3 gives [1,3,4].
    Collections.sort(nodesList);
    int[] newNodes = new int[this.processes.length + 1];
    LocationIdentifier[] newLocations = new LocationIdentifier[this.processes.length + 1];
    InetSocketAddress[] newAddresses = new InetSocketAddress[this.processes.length + 1];
    // The new node's entries come from the arguments; this view's own maps stay unchanged.
    for (int i = 0; i < newNodes.length; i++) {
      newNodes[i] = nodesList.get(i);
      newLocations[i] = nodesList.get(i) == add ? location : this.locations.get(nodesList.get(i));
      newAddresses[i] = nodesList.get(i) == add ? address : this.addresses.get(nodesList.get(i));
    }
    // The new view gets id + 1 and keeps f.
    return new LocatedLegacyView(id+1, newNodes, f, newAddresses, newLocations);
  }

  /**
   * Checks if the nodes to be added are already within the view.
   * If all of them are within, then the remove node will be removed
   * 
   * @param add The node to add
   * @param remove The node to remove
   * @return The updated view
   */
  public LocatedLegacyView addAndRemoveNode(int add, LocationIdentifier location, InetSocketAddress address, int remove) {
    // Both flags come from one pass. When add equals remove, only isToAddContained is set, so this
    // is returned.
    boolean isToAddContained = false;
    boolean isToRemoveContained = false;
    for(int i = 0; i < this.processes.length; i++) {      
      if(this.processes[i] == add) {
        isToAddContained = true;
      } else if(this.processes[i] == remove) {
        isToRemoveContained = true;
      }
    }
    if(isToAddContained && !isToRemoveContained) {
      // Nothing has to change
      return this;
    } else if(isToAddContained) {
      // The node to add is already within, however we have to remove the other one.
      return this.removeNode(remove);
    } else if(!isToRemoveContained) {
      // The node to add is not already within, and there is nothing to remove.
      return this.addNode(add, location, address);
    }
    // Only reached when add is absent and remove is present, so the node count stays the same.
    List<Integer> nodesList = Arrays.stream(this.processes).boxed().collect(Collectors.toList());
    // Remove && add
    nodesList.add(add);
    // Integer.valueOf makes List.remove drop the value, not the element at position remove.
    nodesList.remove(Integer.valueOf(remove));
    Collections.sort(nodesList);
    int[] newNodes = new int[this.processes.length];
    LocationIdentifier[] newLocations = new LocationIdentifier[this.processes.length];
    InetSocketAddress[] newAddresses = new InetSocketAddress[this.processes.length];
    for (int i = 0; i < newNodes.length; i++) {
      newNodes[i] = nodesList.get(i);
      newLocations[i] = nodesList.get(i) == add ? location : this.locations.get(nodesList.get(i));
      newAddresses[i] = nodesList.get(i) == add ? address : this.addresses.get(nodesList.get(i));
    }
    return new LocatedLegacyView(id+1, newNodes, f, newAddresses, newLocations);
  }

  /**
   * Returns the location associated with the given process identifier
   *
   * @param id The process to get the information about
   * @return The location associated with the process.
   */
  public LocationIdentifier getLocation(int id) {
    return this.locations.get(id);
  }

  /**
   * Returns the set of all locations within this view.
   *
   * @return The locations of all processes
   */
  public Set<LocationIdentifier> getLocations() {
    // A set, so processes sharing a location count once; the copy can be changed without affecting
    // this view.
    return new HashSet<>(locations.values());
  }

  /**
   * Covers the same fields as equals: id, processes, addresses, locations and f.
   */
  @Override
  public int hashCode() {
    int result = 17;
    result = 37 * result + this.id;
    for (int i = 0; i < this.processes.length; i++) {
      result = 37 * result + this.processes[i];
    }
    for (InetSocketAddress address : this.addresses.values()) {
      result = 37 * result + address.hashCode();
    }
    for (LocationIdentifier location : this.locations.values()) {
      result = 37 * result + location.hashCode();
    }
    result = 37 * result + this.f;
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof LocatedLegacyView)) {
      return false;
    }
    LocatedLegacyView other = (LocatedLegacyView) o;
    return (this.id == other.id && Arrays.equals(this.processes, other.processes)
        && this.addresses.equals(other.addresses) && this.locations.equals(other.locations) && this.f == other.f);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("View#%d (n=%d, f=%d)", this.id, this.getN(), this.getF()));
    String separator = "";
    sb.append("[");
    for (int process : this.processes) {
      sb.append(separator);
      // Expects a location and an address for every process; a missing one throws
      // NullPointerException here.
      sb.append(String.format("(Replica%d, %s:%s)", process, getLocation(process).toString(), this.getAddress(process).toString()));
      // Used on the next iteration to separate the processes in the view from
      // each other
      separator = ", ";
    }
    sb.append("]");
    return sb.toString();
  }

  public Placement getPlacement() {
    // One LocatedNode per process, pairing its replica identifier with its stored location.
    Placement result = new BijectivePlacement();
    for(int process : this.processes) {
      result.addNode(new LocatedNode(NodeIdentifier.replica(process), this.locations.get(process)));
    }
    return result;
  }

  public boolean isEmpty() {
    return this.processes.length <= 0;
  }

}
