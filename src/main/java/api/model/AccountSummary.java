/*
 * Read-only contract for an account's id, label, avatar URL and sort order.
 */
package api.model;

public interface AccountSummary {
    String getAccountId();
    String getLabel();
    String getAvatarUrl();
    int getOrder();
}
