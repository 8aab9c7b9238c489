package app.event;

/**
 * The payload encoder must turn each T into a byte array for the transport.
 */
public interface TransportFactory {

  <T> EventSender<T> createTransport(String name, Class<T> payloadType, Encoding payloadEncoding, Encoder<T, byte[]> payloadEncoder);

}
