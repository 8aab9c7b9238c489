package media.datasource;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.util.Assertions;

/**
 * {@link DataSource} that counts the total bytes provided by its upstream source.
 */
public final class CountingDataSource implements DataSource {

  /**
   * Every DataSource call is passed to upstream; this class only adds the byte count and keeps the
   * last URI and headers.
   */
  private final DataSource upstream;

  /**
   * Counts across several open/close cycles, since only resetBytesRead clears it. It is a long
   * because many int-sized reads are summed.
   */
  private long bytesRead;
  private Uri uri;
  private Map<String, List<String>> responseHeaders;

  /**
   * @param upstream {@link DataSource} being counted.
   */
  public CountingDataSource(DataSource upstream) {
    // A null upstream fails here, not on the first read.
    this.upstream = Assertions.checkNotNull(upstream);
    // These start non-null, so the getters never return null before the first open.
    uri = Uri.EMPTY;
    responseHeaders = Collections.emptyMap();
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    // This local shadows the field, so the field needs this.bytesRead below.
    int bytesRead = upstream.read(buffer, offset, readLength);
    // -1 marks the end of the input
    if (bytesRead != -1) {
      this.bytesRead += bytesRead;
    }
    return bytesRead;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    Assertions.checkNotNull(transferListener);
    upstream.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    // Set before upstream.open, so if open throws, the getters report the requested URI and no
    // headers rather than those of the previous stream.
    uri = dataSpec.uri;
    responseHeaders = Collections.emptyMap();
    long dataLength = upstream.open(dataSpec);
    // After a successful open this is replaced by the URI upstream reports. checkNotNull throws if
    // upstream reports none.
    this.uri = Assertions.checkNotNull(getUri());
    this.responseHeaders = getResponseHeaders();
    return dataLength;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return upstream.getResponseHeaders();
  }

  @Override
  public Uri getUri() {
    return upstream.getUri();
  }

  @Override
  public void close() throws IOException {
    upstream.close();
  }

  /**
   * Returns the number of bytes that have been read since the last call to {@link
   * #resetBytesRead()}.
   *
   * @return The number of bytes read.
   */
  public long getBytesRead() {
    return bytesRead;
  }

  /**
   * Returns the {@link Uri} of the most recent call to {@link #open(DataSpec)}, or
   * {@link Uri#EMPTY} if no such call was made.
   *
   * @see DataSource#getUri()
   */
  public Uri getLastOpenedUri() {
    return uri;
  }

  /**
   * Returns the response headers of the most recent successful call to
   * {@link #open(DataSpec)}, or an empty map otherwise.
   *
   * @see DataSource#getResponseHeaders()
   */
  public Map<String, List<String>> getLastResponseHeaders() {
    return responseHeaders;
  }

  /**
   * Resets the number of bytes read as returned by {@link #getBytesRead()}.
   */
  public void resetBytesRead() {
    bytesRead = 0;
  }

}
