package rating;

/**
 * Result of a TranscriptRequest. The detail screen applies the score it sent once this arrives;
 * the result fields themselves are not read.
 */
public class RatingResult {
}
