package ir.quavilin.iranapps.billing.helper.model;

/**
 * One owned purchase of the service's purchases list: its product id and its purchase.
 */
public class PurchaseData {
    /**
     * Taken from INAPP_PURCHASE_ITEM_LIST at the same index as the item's JSON.
     */
    public String productId;
    public PurchaseItem item;
}
