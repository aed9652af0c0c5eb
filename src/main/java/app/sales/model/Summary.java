/*
 * Plain mutable holder of a product code, symbol, quantity, reserved quantity and date, with no
 * behaviour.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

public class Summary {

    public String productCode;
    public String symbol;
    public BigDecimal quantity;
    public BigDecimal reservedQuantity;
    public Date date;
}
