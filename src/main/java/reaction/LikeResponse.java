package reaction;

/**
 * Body of the thumbs-up POST on a discussion message. Only its arrival is passed on.
 */
public class LikeResponse {
}
