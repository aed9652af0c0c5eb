/*
 * Holds one cash receipt as an immutable record and turns it into ContentValues column pairs for
 * database writes. The constructor registers the receipt with the Document base under the KP type,
 * using the receipt id as document id and the receipt name as symbol, and rounds the amount to two
 * decimals. toValues always writes the receipt's own columns and adds the two name columns only
 * when simple is false.
 */
package app.sales.model;

import android.content.ContentValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import app.util.DateUtils;

public class CashReceipt extends Document {

    public final int cashDocumentId;
    public final String cashDocumentUid;
    public final int cashNumber;
    public final String cashDocumentName;
    public final Integer salesDocumentId;
    public final String documentName;
    public final Integer unsettledInvoiceId;
    public final String invoiceName;
    public final BigDecimal amount;
    public final Date entryDate;
    public final String title;
    public final boolean temporary;
    public final boolean printed;
    public final Integer customerId;
    public final String note;

    /**
     * Argument order differs from field order: documentName and invoiceName come after printed,
     * and customerId and note come last, so positional calls must follow this list.
     */
    public CashReceipt(int cashDocumentId, String cashDocumentUid, int cashNumber, String cashDocumentName, Integer salesDocumentId,
                       Integer unsettledInvoiceId, String title, BigDecimal amount, Date entryDate, boolean temporary,
                       boolean printed, String documentName, String invoiceName, Integer customerId, String note) {
        super(cashDocumentId, Document.DocumentType.tdKasaPrzyjmie, cashDocumentName);
        this.cashDocumentId = cashDocumentId;
        this.cashDocumentUid = cashDocumentUid;
        this.cashNumber = cashNumber;
        this.cashDocumentName = cashDocumentName;
        this.salesDocumentId = salesDocumentId;
        this.unsettledInvoiceId = unsettledInvoiceId;
        this.title = title;
        // Rounds half-up to two decimals, so 12.345 is stored as 12.35; a null amount throws
        // NullPointerException here.
        this.amount = amount.setScale(2, RoundingMode.HALF_UP);
        this.entryDate = entryDate;
        this.temporary = temporary;
        this.printed = printed;
        this.documentName = documentName;
        this.invoiceName = invoiceName;
        this.customerId = customerId;
        this.note = note;
    }

    /**
     * Pass simple as true to leave out NAZWA_DOK and NAZWA_FAKTURY; the other columns are written
     * either way, and a null Integer id is stored as a null value.
     */
    public ContentValues toValues(boolean simple) {
        ContentValues cv = new ContentValues();
        cv.put("DOKUMENTY_KASOWE_ID", cashDocumentId);
        cv.put("DOKUMENTY_KASOWE_UID", cashDocumentUid);
        cv.put("NUMER_DOK_KASOWE", cashNumber);
        cv.put("NAZWA_DOK_KASOWE", cashDocumentName);
        cv.put("DOKUMENTY_ID", salesDocumentId);
        cv.put("FAKTURY_NIEROZLICZONE_ID", unsettledInvoiceId);
        cv.put("TYTULEM", title);
        // The amount is stored as text, which keeps its two-decimal scale, so 5 is written as
        // "5.00".
        cv.put("KWOTA", amount.toString());
        String dateStr = DateUtils.formatDate(entryDate);
        cv.put("DATA_WPISU", dateStr);
        cv.put("CZY_TMP", temporary);
        cv.put("CZY_WYDRUKOWANY", printed);
        cv.put("KONTRAHENCI_ID", customerId);
        if(!simple) {
            cv.put("NAZWA_DOK", documentName);
            cv.put("NAZWA_FAKTURY", invoiceName);
        }
        return cv;
    }
}
