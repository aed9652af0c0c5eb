package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Prosty model wpisu magazynowego.
 */
public class StockEntry {
    /**
     * Plain mutable holder. grossValue and paid stay null until set.
     */
    public Date date;
    public String name;
    public BigDecimal grossValue;
    public String code;
    public BigDecimal paid;
    public String note;
    public String altKey;
    public String altKeyFp;
}
