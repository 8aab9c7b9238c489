package reaction;

/**
 * Body of the thumbs-up DELETE on a discussion message. Only its arrival is passed on.
 */
public class UnlikeResponse {
}
