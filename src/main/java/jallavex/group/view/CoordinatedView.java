/*
 * An empty interface that declares no methods, constants or supertypes.
 */
package jallavex.group.view;

public interface CoordinatedView {

}
