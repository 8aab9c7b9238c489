/*
 * Immutable description of an event, with abstract getters for code, product data, payload,
 * priority and context, and three factories that each build an EventValue differing only in
 * priority.
 */
package app.event;

import com.google.android.datatransport.EventContext;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.ProductData;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Event<T> {

  /**
   * Each factory passes a null code, context and product data; a null payload makes the EventValue
   * constructor throw NullPointerException.
   */
  public static <T> Event<T> withDefaultPriority(T payload) {
    return new EventValue<T>(null, payload, Priority.DEFAULT, null, null);
  }

  public static <T> Event<T> withVeryLowPriority(T payload) {
    return new EventValue<T>(null, payload, Priority.VERY_LOW, null, null);
  }

  public static <T> Event<T> withHighestPriority(T payload) {
    return new EventValue<T>(null, payload, Priority.HIGHEST, null, null);
  }

  public abstract Integer getCode();

  public abstract ProductData getProductData();

  public abstract T getPayload();

  public abstract Priority getPriority();

  public abstract EventContext getEventContext();

}
