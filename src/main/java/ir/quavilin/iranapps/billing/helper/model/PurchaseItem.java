package ir.quavilin.iranapps.billing.helper.model;

/**
 * A purchase, filled from the JSON that the service gives for it.
 */
public class PurchaseItem {
    /**
     * Gson leaves a key missing from the JSON at its default: null, or 0 for purchaseTime.
     */
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public String purchaseToken;
    public String developerPayload;
}
