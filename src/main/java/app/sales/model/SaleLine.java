package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Prosty model pozycji sprzedaży.
 */
public class SaleLine {
    public String series;
    public String number;
    public Date saleDate;
    public String customer;
    public String productCode;
    public String productName;
    public String unit;
    public BigDecimal quantity;
    public BigDecimal price;
    public BigDecimal discount;
    public BigDecimal netValue;
    public BigDecimal vatValue;
    public BigDecimal grossValue;
    public BigDecimal totalValue;
    public String vatName;
    public String note;
    public String comment;

    /**
     * Unrounded price times quantity, with no discount applied. It throws if either is null. For
     * example, 2.50 × 3 = 7.50.
     */
    public BigDecimal getTotal() { return price.multiply(quantity); }
}
