package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Plain mutable holder; no field gets a default, so any may be null.
 */
public class Summary {

    public String name;
    public String code;
    public BigDecimal amount;
    public BigDecimal total;
    public Date date;
}
