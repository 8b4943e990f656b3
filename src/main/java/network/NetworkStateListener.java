package network;

public interface NetworkStateListener {

    /**
     * Receives the handle together with the new status.
     */
    void onNetworkStateChanged(Object handle, NetworkStatus status);
}
