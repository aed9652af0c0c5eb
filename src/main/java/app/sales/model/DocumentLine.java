/*
 * Mostly immutable view of one product with its price on a chosen price list, plus a few mutable
 * extras. The constructor stores most arguments as given, takes editable from allowDiscount and
 * reduces the PKWiU text to a flag. goodsPrice and productInfos link to other model objects.
 * goodsPrice may be null, so callers must check it before reading a price.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Product (TOWARY row) with its price on one price list, as ProductCursor reads it. Only the
 * columns that callers read are kept.
 */
public class DocumentLine {

    public final int productId;
    public final String productCode;                // ID_TOWARU
    public final String symbol;
    public final String productName;
    public final String barcode;
    public final String unitOfMeasure;
    public final String productStatus;              // STATUS_TOWARU
    public final String vatName;
    public final BigDecimal vatRate;
    public final BigDecimal quantityAvailable;
    public final BigDecimal quantityAvailableMg;    // may be null
    public final boolean editable;                  // CZY_ZEZWALAC_NA_RABAT
    public final boolean fractionalQuantity;
    public final boolean pkwiu;                     // the product has a PKWiU code
    public final GoodsPrice goodsPrice;             // null when the product has no price on the list
    /**
     * Not final, so it can be replaced after construction, unlike the column-backed fields.
     */
    public GoodsList productInfos;
    // No column holds these, so they keep their defaults.
    public String notes;
    public String description;
    public boolean serialized;
    public boolean batch;

    /**
     * Positional arguments, several of the same type. The order must match exactly, because
     * swapping two BigDecimal quantities still compiles.
     */
    public DocumentLine(int productId, String productCode, String symbol, String productName, String barcode,
                        String unitOfMeasure, String productStatus, String vatName, BigDecimal vatRate,
                        BigDecimal quantity, BigDecimal quantityAvailable, BigDecimal quantityAvailableMg,
                        Date stockDate, boolean allowDiscount, boolean priceOpen, boolean fractionalQuantity,
                        String pkwiu, GoodsPrice goodsPrice, GoodsList productInfos) {
        this.productId = productId;
        this.productCode = productCode;
        this.symbol = symbol;
        this.productName = productName;
        this.barcode = barcode;
        this.unitOfMeasure = unitOfMeasure;
        this.productStatus = productStatus;
        this.vatName = vatName;
        this.vatRate = vatRate;
        this.quantityAvailable = quantityAvailable;
        this.quantityAvailableMg = quantityAvailableMg;
        this.editable = allowDiscount;
        this.fractionalQuantity = fractionalQuantity;
        // Null or empty text gives false; any other text, even only spaces, gives true.
        this.pkwiu = pkwiu != null && !pkwiu.isEmpty();
        this.goodsPrice = goodsPrice;
        this.productInfos = productInfos;
    }
}
