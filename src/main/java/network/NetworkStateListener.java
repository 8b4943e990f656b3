package network;

import m0.u_2;

public interface NetworkStateListener {

    /**
     * Receives the u_2 handle together with the new status.
     */
    void onNetworkStateChanged(u_2 handle, NetworkStatus status);
}
