/*
 * Mutable receipt record whose public fields start null until set.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

public class Receipt {
    public Date date;
    public String number;
    public String name;
    public BigDecimal amount;
    public String altKey;
}
