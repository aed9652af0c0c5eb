package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Prosty model pozycji sprzedaży.
 */
public class SaleLine {
    public String customerExternalId;
    public String customerSymbol;
    public Date saleDate;
    public String customerShortName;
    public String documentName;
    public String documentKey;
    public String auxiliaryNumber;
    public BigDecimal discountedPrice;
    public BigDecimal quantity;
    public BigDecimal purchasePrice;
    public BigDecimal discount;
    public BigDecimal grossPrice;
    public BigDecimal price;
    public BigDecimal discountedGrossPrice;
    public String invoiceKey;
    public String relatedDocument;
    public String customerName;

    /**
     * Unrounded quantity times discounted price. It throws if either is null. For example,
     * 3 × 2.50 = 7.50.
     */
    public BigDecimal getTotal() { return quantity.multiply(discountedPrice); }
}
