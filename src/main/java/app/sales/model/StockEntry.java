package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Prosty model wpisu magazynowego.
 */
public class StockEntry {
    /**
     * Plain mutable holder. quantity and price stay null until set.
     */
    public Date date;
    public String name;
    public BigDecimal quantity;
    public String code;
    public BigDecimal price;
    public String note;
}
