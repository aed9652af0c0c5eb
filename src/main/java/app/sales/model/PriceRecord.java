/*
 * Holds one goods price row keyed by a code, a level and an optional category id, with net, gross
 * and purchase prices and seven lettered prices. Every price argument must be non-null, since the
 * constructor rescales each one. The purchase net price is rounded half-up to DateUtils.priceScale
 * decimals, while all the others are rounded half-up to two.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.util.DateUtils;

public class PriceRecord {

    public final String code;
    public final int level;
    public final Integer categoryId;
    public final BigDecimal netPrice;
    public final BigDecimal grossPrice;
    public final BigDecimal purchaseNet;
    public final BigDecimal priceA;
    public final BigDecimal priceB;
    public final BigDecimal priceC;
    public final BigDecimal priceD;
    public final BigDecimal priceE;
    public final BigDecimal priceF;
    public final BigDecimal priceG;

    public PriceRecord(String code, int level, Integer categoryId, BigDecimal netPrice, BigDecimal grossPrice,
                       BigDecimal purchaseNet, BigDecimal priceA, BigDecimal priceB, BigDecimal priceC, BigDecimal priceD,
                       BigDecimal priceE, BigDecimal priceF, BigDecimal priceG) {
        this.code = code;
        this.level = level;
        this.categoryId = categoryId;
        this.purchaseNet = purchaseNet.setScale(DateUtils.priceScale, RoundingMode.HALF_UP);
        // Sale prices use a fixed scale of 2, so 3.456 is stored as 3.46.
        this.netPrice = netPrice.setScale(2, RoundingMode.HALF_UP);
        this.grossPrice = grossPrice.setScale(2, RoundingMode.HALF_UP);
        this.priceA = priceA.setScale(2, RoundingMode.HALF_UP);
        this.priceB = priceB.setScale(2, RoundingMode.HALF_UP);
        this.priceC = priceC.setScale(2, RoundingMode.HALF_UP);
        this.priceD = priceD.setScale(2, RoundingMode.HALF_UP);
        this.priceE = priceE.setScale(2, RoundingMode.HALF_UP);
        this.priceF = priceF.setScale(2, RoundingMode.HALF_UP);
        this.priceG = priceG.setScale(2, RoundingMode.HALF_UP);
    }
}
