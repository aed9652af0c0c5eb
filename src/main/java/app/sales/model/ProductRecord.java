/*
 * Mutable row holder for a product listing, filled from a database cursor by readFromCursor.
 */
package app.sales.model;

import android.database.Cursor;

import java.math.BigDecimal;

public class ProductRecord {

    public int rowId;
    public String goodsId;
    public String goodsName;
    public String symbol;
    public String barcode;
    public BigDecimal stockQty;
    public BigDecimal stockQtyMg;
    public BigDecimal netPrice;

    public ProductRecord() {
    }

    /**
     * Looks columns up by name, so their order in the query does not matter, and a missing column
     * throws IllegalArgumentException. The quantity and price columns are read as text and parsed
     * into BigDecimal, so a null value throws NullPointerException and non-numeric text throws
     * NumberFormatException.
     */
    public void readFromCursor(Cursor cursor) {
        rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        goodsId = cursor.getString(cursor.getColumnIndexOrThrow("ID_TOWARU"));
        goodsName = cursor.getString(cursor.getColumnIndexOrThrow("NAZWA_TOWARU"));
        symbol = cursor.getString(cursor.getColumnIndexOrThrow("SYMBOL"));
        barcode = cursor.getString(cursor.getColumnIndexOrThrow("KOD_KRESKOWY"));
        stockQty = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("ILOSC_DOSTEPNA")));
        stockQtyMg = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("ILOSC_DOSTEPNA_MG")));
        netPrice = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("CENA_NETTO")));
    }
}
