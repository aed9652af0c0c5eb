/*
 * Holds one document line as an immutable value and turns it into database column values. The
 * constructor rounds every price, discount, VAT rate and total to two decimals with HALF_UP, and
 * quantity and orderedQuantity to DateUtils.DECIMAL_SCALE, so toContentValues can put their string
 * forms as they stand. toContentValues always writes the ids, decimals, VAT name, date, flags and
 * price list id, and adds product code, name and unit only when skipNames is false.
 */
package app.sales.model;

import android.content.ContentValues;

import app.util.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class DocumentItem {

    /**
     * Written under DOKUMENTY_POZ_ID, and paired with documentId in the toString label.
     */
    public final int documentItemId;
    public final int documentId;
    public final int productId;
    public final String productCode;
    public final String productName;
    public final String symbol;
    public final String barcode;
    public final String productStatus;
    public final String unitOfMeasure;
    public final BigDecimal quantity;
    public final BigDecimal netPrice;
    public final BigDecimal grossPrice;
    public final BigDecimal discount;
    public final BigDecimal netPriceAfterDiscount;
    public final BigDecimal grossPriceAfterDiscount;
    public final String vatName;
    public final BigDecimal vatRate;
    public final Date createdDate;
    public final BigDecimal netTotal;
    public final BigDecimal grossTotal;
    /**
     * The boxed flags and priceListId are stored unchecked and may be null.
     */
    public final Boolean fixedPrice;
    public final Boolean fixedDiscount;
    public final BigDecimal orderedQuantity;
    public final Integer priceListId;

    /**
     * Every decimal argument except orderedQuantity must be non-null, because setScale is called
     * on it directly, so a null one throws NullPointerException. Example: a netPrice of 12.345
     * becomes 12.35, while 12.344 becomes 12.34.
     */
    public DocumentItem(
            int documentItemId, int documentId, int productId,
            String productCode, String productName, String symbol,
            String barcode, String productStatus,
            String unitOfMeasure,
            BigDecimal netPrice, BigDecimal grossPrice,
            BigDecimal quantity, BigDecimal discount,
            BigDecimal netPriceAfterDiscount, BigDecimal grossPriceAfterDiscount,
            String vatName, BigDecimal vatRate,
            Date createdDate,
            BigDecimal netTotal, BigDecimal grossTotal,
            Boolean fixedPrice, Boolean fixedDiscount,
            BigDecimal orderedQuantity,
            Integer priceListId) {
        this.documentItemId = documentItemId;
        this.documentId = documentId;
        this.productId = productId;
        this.productCode = productCode;
        this.productName = productName;
        this.symbol = symbol;
        this.barcode = barcode;
        this.productStatus = productStatus;
        this.unitOfMeasure = unitOfMeasure;
        // Quantity uses DateUtils.DECIMAL_SCALE instead of the fixed two places used for the money
        // fields.
        this.quantity = quantity.setScale(DateUtils.DECIMAL_SCALE, RoundingMode.HALF_UP);
        this.netPrice = netPrice.setScale(2, RoundingMode.HALF_UP);
        this.grossPrice = grossPrice.setScale(2, RoundingMode.HALF_UP);
        this.discount = discount.setScale(2, RoundingMode.HALF_UP);
        this.netPriceAfterDiscount = netPriceAfterDiscount.setScale(2, RoundingMode.HALF_UP);
        this.grossPriceAfterDiscount = grossPriceAfterDiscount.setScale(2, RoundingMode.HALF_UP);
        this.vatName = vatName;
        this.vatRate = vatRate.setScale(2, RoundingMode.HALF_UP);
        this.createdDate = createdDate;
        this.netTotal = netTotal.setScale(2, RoundingMode.HALF_UP);
        this.grossTotal = grossTotal.setScale(2, RoundingMode.HALF_UP);
        this.fixedPrice = fixedPrice;
        this.fixedDiscount = fixedDiscount;
        // orderedQuantity is the only optional decimal, and a null value stays null instead of
        // being scaled.
        if (orderedQuantity != null)
            this.orderedQuantity = orderedQuantity.setScale(DateUtils.DECIMAL_SCALE, RoundingMode.HALF_UP);
        else this.orderedQuantity = null;
        this.priceListId = priceListId;
    }

    /**
     * Decimals are written as their string form with the scale set in the constructor.
     * symbol, barcode and productStatus are never written.
     */
    public ContentValues toContentValues(boolean skipNames) {
        ContentValues result = new ContentValues();

        result.put("DOKUMENTY_POZ_ID", documentItemId);
        result.put("DOKUMENTY_ID", documentId);
        result.put("TOWARY_ID", productId);
        result.put("ILOSC", quantity.toString());
        result.put("CENA_NETTO", netPrice.toString());
        result.put("CENA_BRUTTO", grossPrice.toString());
        result.put("UPUST", discount.toString());
        result.put("CENA_NETTO_PO_UPUSCIE", netPriceAfterDiscount.toString());
        result.put("CENA_BRUTTO_PO_UPUSCIE", grossPriceAfterDiscount.toString());
        result.put("NAZWA_VAT", vatName);
        result.put("STAWKA_VAT", vatRate.toString());
        result.put("DATA_UTWORZENIA", DateUtils.formatDateTime(createdDate));
        result.put("NETTO", netTotal.toString());
        result.put("BRUTTO", grossTotal.toString());
        result.put("USTALONA_CENA", fixedPrice);
        result.put("USTALONY_UPUST", fixedDiscount);
        // A null orderedQuantity is put as a null value under ILOSC_ZAMAWIANA, not left out.
        result.put("ILOSC_ZAMAWIANA", (orderedQuantity!=null)?orderedQuantity.toString():null);
        result.put("CENNIKI_ID", priceListId);

        // When skipNames is true, the three descriptive product columns are left out of the
        // result.
        if (!skipNames) {
            result.put("ID_TOWARU", productCode);
            result.put("NAZWA_TOWARU", productName);
            result.put("J_EWIDENCYJNA", unitOfMeasure);
        }

        return(result);
    }

    /**
     * Short label built from documentId, documentItemId and productName. For example, document 5,
     * item 12 and "Milk" give "(5-12) Milk".
     */
    @Override
    public String toString() { return("(" + documentId + "-" + documentItemId + ") " + productName); }
}
