/*
 * Immutable snapshot of four network flags with value equality, so snapshots holding the same
 * flags compare equal and hash alike.
 */
package network;

public final class NetworkState {

    private final boolean connected;

    private final boolean validated;

    private final boolean metered;

    private final boolean notRoaming;

    public NetworkState(boolean connected, boolean validated, boolean metered, boolean notRoaming) {
        this.connected = connected;
        this.validated = validated;
        this.metered = metered;
        this.notRoaming = notRoaming;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isMetered() {
        return metered;
    }

    public final boolean isNotRoaming() {
        return notRoaming;
    }

    public final boolean isValidated() {
        return validated;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The instanceof test also turns away null.
        if (!(obj instanceof NetworkState)) {
            return false;
        }

        NetworkState networkState = (NetworkState) obj;

        if (connected != networkState.connected) {
            return false;
        }

        if (validated != networkState.validated) {
            return false;
        }

        if (metered != networkState.metered) {
            return false;
        }

        return notRoaming == networkState.notRoaming;
    }

    @Override
    public int hashCode() {
        // Folds connected, validated, metered and notRoaming in that order as base-31 digits. For
        // example, all true gives ((1*31+1)*31+1)*31+1 = 30784 and all false gives 0, and each of
        // the 16 combinations gets its own value.
        int hash = connected ? 1 : 0;
        hash = hash * 31;

        hash += validated ? 1 : 0;
        hash = hash * 31;

        hash += metered ? 1 : 0;
        hash = hash * 31;

        return hash + (notRoaming ? 1 : 0);
    }

    @Override
    public String toString() {
        return "NetworkState(isConnected=" + connected + ", isValidated=" + validated + ", isMetered=" + metered + ", isNotRoaming=" + notRoaming + ")";
    }
}
