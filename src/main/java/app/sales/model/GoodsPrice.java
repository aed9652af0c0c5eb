/*
 * Holds one price entry for a goods item in a given category and unit, with net, gross, minimum
 * and maximum prices plus barcode, description and an active flag. Each price is optional: the
 * constructor keeps null as null and otherwise rounds half-up to two decimals, so 9.995 becomes
 * 10.00. toString reports only the goods id and the net and gross prices, printing "null" for a
 * missing one.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GoodsPrice {

    public final int categoryId;
    public final int unitId;
    public final int goodsId;           // id towaru.
    public final BigDecimal netPrice;
    public final BigDecimal grossPrice;
    public final BigDecimal minPrice;
    public final BigDecimal maxPrice;
    public final String barcode;
    public final String description;
    public final boolean active;

    public GoodsPrice(int categoryId, int unitId, int goodsId, BigDecimal netPrice, BigDecimal grossPrice, BigDecimal minPrice,
                      BigDecimal maxPrice, String barcode, String description, boolean active) {
        this.categoryId = categoryId;
        this.unitId = unitId;
        this.goodsId = goodsId;
        if(netPrice != null) {
            this.netPrice = netPrice.setScale(2, RoundingMode.HALF_UP);
        } else {
            this.netPrice = null;
        }
        if(grossPrice != null) {
            this.grossPrice = grossPrice.setScale(2, RoundingMode.HALF_UP);
        } else {
            this.grossPrice = null;
        }
        if(minPrice != null) {
            this.minPrice = minPrice.setScale(2, RoundingMode.HALF_UP);
        } else {
            this.minPrice = null;
        }
        if(maxPrice != null) {
            this.maxPrice = maxPrice.setScale(2, RoundingMode.HALF_UP);
        } else {
            this.maxPrice = null;
        }
        this.barcode = barcode;
        this.description = description;
        this.active = active;
    }

    @Override
    public String toString() {
        return "Cena towaru (id: " + goodsId + "): cena netto: " + netPrice + ", cena brutto: " + grossPrice;
    }
}
