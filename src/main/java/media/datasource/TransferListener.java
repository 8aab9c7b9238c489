/*
 * Callback interface for the stages of a DataSource transfer: initializing, start, each chunk of
 * bytes with its count, and end. Every callback receives the source, the DataSpec and whether the
 * transfer goes over the network.
 */
package media.datasource;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * Listener for transfers of a {@link DataSource}.
 */
public interface TransferListener {

  void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

  void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);

}
