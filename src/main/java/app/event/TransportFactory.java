/*
 * Creates an EventSender for a named transport whose payloads the given encoder turns into bytes.
 */
package app.event;

import com.google.android.datatransport.Encoding;

public interface TransportFactory {

  <T> EventSender<T> createTransport(String name, Class<T> payloadType, Encoding payloadEncoding, Encoder<T, byte[]> payloadEncoder);

}
