package app.event;

/**
 * Sends events whose payload is of type T, with or without a callback.
 */
public interface EventSender<T> {

  void send(Event<T> event);

  void sendWithCallback(Event<T> event, EventCallback eventCallback);

}
