/*
 * Declares access to a view store, the current and last LegacyView, switching to another view and
 * the static TOMConfiguration. It also declares per-view queries such as membership, n, f, a
 * process's position and its socket address.
 */
package jallavex.reconfiguration;

import jallavex.reconfiguration.util.TOMConfiguration;
import jallavex.reconfiguration.views.LegacyView;
import jallavex.reconfiguration.views.ViewStorage;

import java.net.SocketAddress;

public interface ViewController {

    ViewStorage getViewStore();
    LegacyView getCurrentView();
    LegacyView getLastView();

    SocketAddress getRemoteAddress(int id);
    void reconfigureTo(LegacyView v);
    TOMConfiguration getStaticConf();
    boolean isCurrentViewMember(int id);

    int getCurrentViewId();
    int getCurrentViewF();
    int getCurrentViewN();
    int getCurrentViewPos(int id);
    int[] getCurrentViewProcesses();
}
