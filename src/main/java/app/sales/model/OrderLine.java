/*
 * Mutable holder for one order line's customer, product, quantity and value data. Every field is
 * public and starts null until assigned.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Model pojedynczej pozycji zamówienia.
 */
public class OrderLine {
    public String number;
    public String series;
    public String customer;
    public String nip;
    public String city;
    public String street;
    public Date date;
    public String productName;
    public BigDecimal quantity;
    /**
     * Kept apart from discountedPrice. getTotal ignores price and discount and uses only
     * discountedPrice and quantity.
     */
    public BigDecimal price;
    public BigDecimal discount;
    public BigDecimal netValue;
    public BigDecimal vatValue;
    public BigDecimal grossValue;
    public String note;
    public String altKey;
    public String productId;
    public String productSymbol;
    public String productPkwiu;
    public String barcode;
    public String unitSymbol;
    public BigDecimal completedQuantity;
    public BigDecimal vatRate;
    public Date pickupDate;
    public String priceGroupId;
    public BigDecimal discountedPrice;

    /**
     * Unrounded discounted price times quantity. A null discounted price or quantity throws.
     */
    public BigDecimal getTotal() { return discountedPrice.multiply(quantity); }
}
