package connection;

/**
 * Told by ConnectionReceiver when the device goes on or off line.
 */
public interface ConnectionStateListener {
    void onNetworkStateChanged(boolean isConnected);
}
