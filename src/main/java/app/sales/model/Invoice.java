/*
 * Holds one sales document, such as an invoice, delivery note or order, as an immutable record and
 * turns it into ContentValues for database writes. The constructor passes the invoice id, the type
 * looked up from the code, and the title as symbol to the Document base. It also rounds the net
 * and paid values to two decimals and keeps a cash document id only when it is positive. toValues
 * writes the document's own columns, formatting dates through AppUtils, and adds the price list,
 * customer and cash columns only when simple is false.
 */
package app.sales.model;

import android.content.ContentValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import app.core.AppUtils;

public class Invoice extends Document {

    public final int invoiceId;
    public final String invoiceUid;
    public final int customerId;
    public final String documentTypeCode;
    public final String vatMode;
    public final int number;
    public final String title;
    public final int paymentFormId;
    public final Boolean checked;
    public final String reference;
    public final BigDecimal netValue;
    public final BigDecimal paidValue;
    public final boolean temporary;                 // czy dokument tymczasowy
    public final Date salesDate;
    public final Date issueDate;
    public final Date createdDate;
    public final boolean printed;
    public final int priceListIdRef;
    public final String priceListName;
    public final String customerInfo;
    public final int paymentDays;                   // ZAPLATA_LICZBA_DNI
    public final Integer cashDocumentId;
    public final Boolean cashPrinted;
    public final String externalId;
    public final String externalName;
    public final Date sentDate;                     // DATA_WYSLANIA
    public final String comment;
    public final Date approvedDate;
    public final Integer linkedId;

    public Invoice(int invoiceId, String invoiceUid, int customerId, String documentType, String vatMode,
                       int number, String title, int paymentFormId, String reference, Boolean checked,
                       BigDecimal netValue, BigDecimal paidValue, boolean temporary, Date salesDate, Date issueDate,
                       Date createdDate, boolean printed, int priceListId, String priceListName, int paymentDays, String customerInfo,
                       Integer cashDocumentId, boolean cashPrinted, Date approvedDate, String externalId, String externalName, Date sentDate,
	                   String comment, Integer linkedId) {
        // fromCode returns null for an unknown code, so the base documentType can be null while
        // documentTypeCode still holds the raw text.
        super(invoiceId, Document.DocumentType.fromCode(documentType), title);
        this.invoiceId = invoiceId;
        this.invoiceUid = invoiceUid;
        this.customerId = customerId;
        this.documentTypeCode = documentType;
        this.vatMode = vatMode;
        this.number = number;
        this.title = title;
        this.paymentFormId = paymentFormId;
        this.reference = reference;
        this.checked = checked;
        // A null netValue or paidValue throws NullPointerException; 19.999 is stored as 20.00.
        this.netValue = netValue.setScale(2, RoundingMode.HALF_UP);
        this.paidValue = paidValue.setScale(2, RoundingMode.HALF_UP);
        this.temporary = temporary;
        this.salesDate = salesDate;
        this.issueDate = issueDate;
        this.createdDate = createdDate;
        this.printed = printed;
        this.priceListIdRef = priceListId;
        this.priceListName = priceListName;
        this.customerInfo = customerInfo;
        this.paymentDays = paymentDays;

        // Zero, negative and null ids all become null, so 0 is stored as null and 7 as 7.
        if(cashDocumentId != null && cashDocumentId > 0) {
            this.cashDocumentId = cashDocumentId;
        } else {
            this.cashDocumentId = null;
        }

        // The boolean argument is boxed, so this field is never null when set here.
        this.cashPrinted = cashPrinted;
        this.externalId = externalId;
        this.externalName = externalName;
        this.sentDate = sentDate;
        this.comment = comment;
        this.linkedId = linkedId;
        this.approvedDate = approvedDate;
    }

    /**
     * Pass simple as true to write only the document's own columns; false also adds the price list
     * name, customer info, the cash document id and its print flag.
     */
    public ContentValues toValues(boolean simple) {
        ContentValues cv = new ContentValues();
        String dtStr;
        cv.put("DOKUMENTY_ID", invoiceId);
        cv.put("DOKUMENTY_UID", invoiceUid);
        cv.put("KONTRAHENCI_ID", customerId);
        cv.put("TYP_DOKUMENTU", documentTypeCode);
        cv.put("BRUTTO_NETTO", vatMode);
        cv.put("NUMER_DOK", number);
        cv.put("NAZWA_DOK", title);
        cv.put("SL_FORM_PLATNOSCI_ID", paymentFormId);
        // Both amounts are stored as text, which keeps their two-decimal scale.
        cv.put("WARTOSC", netValue.toString());
        cv.put("ZAPLACONO", paidValue.toString());
        cv.put("CZY_TMP", temporary);
        dtStr = AppUtils.formatDate(salesDate);
        cv.put("DATA_SPRZEDAZY", dtStr);
        dtStr = AppUtils.formatDate(issueDate);
        cv.put("DATA_WYSTAWIENIA", dtStr);
        // The creation time uses the date-time format, while the sales and issue dates above use
        // the date-only format.
        dtStr = AppUtils.formatDateTime(createdDate);
        cv.put("DATA_UTWORZENIA", dtStr);
        cv.put("CZY_WYDRUKOWANY", printed);
        cv.put("CENNIKI_ID", priceListIdRef);
        cv.put("ZAPLATA_LICZBA_DNI", paymentDays);
        cv.put("DOKUMENTY_ID_ZEWN", externalId);
        cv.put("DOKUMENTY_NAZWA_ZEWN", externalName);
        // Sent and approval dates are optional; a null date stores a null value instead of calling
        // the formatter.
        dtStr = sentDate != null ? AppUtils.formatDateTime(sentDate) : null;
        cv.put("DATA_WYSLANIA", dtStr);
        dtStr = approvedDate != null ? AppUtils.formatDateTime(approvedDate) : null;
        cv.put("DATA_ZATWIERDZENIA", dtStr);
        // Unlike the other fields, a null comment leaves the KOMENTARZ key absent instead of
        // storing null.
        if(comment != null)
            cv.put("KOMENTARZ", comment);
        if(!simple) {
            cv.put("CENNIK_NAZWA", priceListName);
            cv.put("KONTRAHENT_INFO", customerInfo);
            cv.put("DOKUMENTY_KASOWE_ID", cashDocumentId);
            cv.put("DOKUMENT_KASOWY_CZY_WYDRUKOWANY", cashPrinted);
        }
        return cv;
    }

    /**
     * Net or gross mode whose toString yields the one-letter code N or B.
     */
    public enum NettoBruttoMode {
        bnNetto("N"),
        bnBrutto("B");
        private final String code;
        NettoBruttoMode(String code) {
            this.code = code;
        }
        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * Looks the enum up again from the stored code on each call and returns null for an unknown
     * code.
     */
    public DocumentType getDocumentType(){
        return DocumentType.fromCode(documentTypeCode);
    }

    /**
     * Joins the title, the issue date and then the sales date, both dates in the date-only format.
     */
    @Override
    public String toString() {
        return title + ", " + AppUtils.formatDate(issueDate) + ", " + AppUtils.formatDate(salesDate);
    }
}
