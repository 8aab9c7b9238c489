package message;

/**
 * Result of the ac.UpdateMessage call. Its arrival tells the discussion screen to reload the
 * edited thread; the result fields themselves are not read.
 */
public class ReplyRefreshEvent {
}
