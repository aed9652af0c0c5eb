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
    public BigDecimal price;
    public BigDecimal discount;
    public BigDecimal netValue;
    public BigDecimal vatValue;
    public BigDecimal grossValue;
    public String note;

    /**
     * Unrounded price times quantity, with the discount ignored. A null price or quantity throws.
     */
    public BigDecimal getTotal() { return price.multiply(quantity); }
}
