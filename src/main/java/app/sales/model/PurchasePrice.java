/*
 * Holds one purchase of a goods item, with supplier, unit, date and net and gross costs. Both
 * costs are rounded half-up to two decimals, so neither may be null.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class PurchasePrice {

    public final int purchaseId;
    public final int unitId;
    public final String supplierName;
    public final int goodsId;
    public final BigDecimal netCost;
    public final BigDecimal grossCost;
    public final Date purchaseDate;

    public PurchasePrice(int purchaseId, int unitId, String supplierName, int goodsId, BigDecimal netCost, BigDecimal grossCost,
                         Date purchaseDate) {
        this.purchaseId = purchaseId;
        this.unitId = unitId;
        this.supplierName = supplierName;
        this.goodsId = goodsId;
        this.netCost = netCost.setScale(2, RoundingMode.HALF_UP);
        this.grossCost = grossCost.setScale(2, RoundingMode.HALF_UP);
        this.purchaseDate = purchaseDate;
    }

    /**
     * Reports only the goods id and the two costs, labelled with database column names.
     */
    @Override
    public String toString() {
        return "TOWARY_ID: " + goodsId + ", CENA_ZAK_NETTO: " + netCost + ", CENA_ZAK_BRUTTO: " + grossCost;
    }
}
