/*
 * Concrete Event that keeps only code, payload and priority; the context and product-data
 * arguments are dropped, and their getters return null. equals and hashCode both use just those
 * three fields, so two instances with equal code, payload and priority compare equal and hash
 * alike.
 */
package app.event;

import com.google.android.datatransport.EventContext;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.ProductData;

final class EventValue<T> extends Event<T> {

  private final Integer code;
  private final T payload;
  private final Priority priority;

  EventValue(Integer code, T payload, Priority priority, EventContext eventContext, ProductData productData) {
    this.code = code;
    // Payload and priority must be non-null, while code may be null and is handled by the
    // null-aware checks in equals and hashCode.
    if (payload == null) {
      throw new NullPointerException("Null payload");
    } else {
      this.payload = payload;
    }
    if (priority == null) {
      throw new NullPointerException("Null priority");
    } else {
      this.priority = priority;
    }
  }

  @Override
  public Integer getCode() {
    return code;
  }

  @Override
  public ProductData getProductData() {
    return null;
  }

  @Override
  public T getPayload() {
    return payload;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  public EventContext getEventContext() {
    return null;
  }

  @Override
  public String toString() {
    return "Event{" + "code=" + code + ", payload=" + payload + ", priority=" + priority + ", productData=" + null + ", eventContext=" + null + "}";
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (other instanceof Event) {
      Event that = (Event) other;
      if ((this.code == null ? that.getCode() == null : this.code.equals(that.getCode())) && this.payload.equals(that.getPayload()) && this.priority.equals(that.getPriority())) {
        that.getEventContext();
        that.getProductData();
        return true;
      }
      return false;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Example with a null code: 1 * 1000003 gives 1000003, and XOR with 0 keeps it; the payload
    // and priority hashes are then mixed in the same way, and the last two multiplications stand
    // for the two null fields, with no XOR.
    int h = 1;
    h *= 1000003;
    h ^= (code == null) ? 0 : code.hashCode();
    h *= 1000003;
    h ^= payload.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    // productData and eventContext are always null
    h *= 1000003;
    h *= 1000003;
    return h;
  }
}
