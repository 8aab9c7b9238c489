package mark;

/**
 * Result of a ForumMarkRequest. Its arrival makes the screens reload their lists; the result
 * fields themselves are not read.
 */
public class MarkResult {
}
