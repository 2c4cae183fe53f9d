/*
 * Callback invoked with the TomLayer once total order multicast is initialized.
 */
package jallavex.tom;

import jallavex.tom.core.TomLayer;

public interface TotalOrderMulticastChangeListener {

    void onTotalOrderMulticastInitialized(TomLayer tomLayer);

}
