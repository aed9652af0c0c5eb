/*
 * Holds one discount rule made of a group id, a position, a start symbol and a discount rounded
 * half-up to two decimals.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DiscountRule {

    public final int groupId;
    public final int position;
    public final String startSymbol;
    public final BigDecimal discount;

    public DiscountRule(int groupId, int position, String startSymbol, BigDecimal discount) {
        this.groupId = groupId;
        this.position = position;
        this.startSymbol = startSymbol;
        // A null discount throws NullPointerException; 7.125 is stored as 7.13.
        this.discount = discount.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The text begins with a comma and a space and leaves out groupId and position.
     */
    @Override
    public String toString() {
        return ", Początek symbolu: " + startSymbol + ", Upust: " + discount;
    }
}
