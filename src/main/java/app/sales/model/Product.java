/*
 * Mutable product line. lineNumber starts at 0, and every other field starts null.
 */
package app.sales.model;

import java.math.BigDecimal;

/**
 * Model towaru / produktu.
 */
public class Product {
    public int lineNumber;
    public String productName;
    public String productCode;
    public String symbol;
    public String barcode;
    public BigDecimal value;
    public BigDecimal discount;
    public BigDecimal quantity;
    public BigDecimal price;
}
