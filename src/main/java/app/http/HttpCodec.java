package app.http;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

import okio.Sink;
import okio.Source;

/**
 * Encodes HTTP requests and decodes HTTP responses.
 */
public interface HttpCodec {

  /**
   * @return the underlying connection.
   */
  public RealConnection getConnection();

  /**
   * Writes the request headers.
   */
  public void writeRequestHeaders(Request paramRequest);

  /**
   * Returns a source for the body of the given response.
   */
  public Source createRequestBody(Response response);

  /**
   * Returns nothing, so the caller gets no signal of whether anything was cancelled.
   */
  public void cancel();

  /**
   * Flushes the request.
   */
  public void flushRequest();

  /**
   * Read and return response headers.
   */
  public Response.Builder readResponseHeaders(boolean keepAlive);

  /**
   * Returns nothing, unlike readResponseHeaders, which hands back a builder for the caller to
   * finish.
   */
  public void finishRequest();

  /**
   * Returns the content length of the given response.
   */
  public long getContentLength(Response response);

  /**
   * Returns a sink for the body of the given request.
   */
  public Sink openResponseBody(Request request, long contentLength);
}
