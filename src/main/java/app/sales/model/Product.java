package app.sales.model;

import java.math.BigDecimal;

/**
 * Model towaru / produktu.
 */
public class Product {
    /**
     * Plain mutable holder. Unset BigDecimal fields stay null.
     */
    public int productId;
    public String code;
    public String name;
    public String barcode;
    public String unit;
    public BigDecimal stock;
    public BigDecimal purchasePrice;
    public BigDecimal netPrice;
    public BigDecimal grossPrice;
}
