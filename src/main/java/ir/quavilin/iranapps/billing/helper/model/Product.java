package ir.quavilin.iranapps.billing.helper.model;

/**
 * A product's details, filled from one JSON entry of the service's DETAILS_LIST.
 */
public class Product {
    /**
     * Gson fills these by field name, so each name must match its JSON key.
     */
    public String productId;
    public String title;
    public String price;
    public String description;
}
