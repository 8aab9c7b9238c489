/*
 * Contract for delivering an Event, either fire-and-forget or with a TransportScheduleCallback
 * that receives the outcome.
 */
package app.event;

import com.google.android.datatransport.TransportScheduleCallback;

public interface EventSender<T> {

  void send(Event<T> event);

  void sendWithCallback(Event<T> event, TransportScheduleCallback eventCallback);

}
