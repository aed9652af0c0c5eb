/*
 * Mutable header of one invoice with contractor, totals, payment data and a line list. Every field
 * except lines starts null.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mutable document header. lines starts as an empty raw List, so elements come back as Object and
 * need a cast.
 */
public class InvoiceDetails {

    public String customerFullName;   // KTH_NAZWA_PELNA (contractor)
    public String invoiceKey;
    public Date dueDate;              // TERMIN_PLATNOSCI (payment)
    public Date issueDate;
    // Kontrahent
    public String customerNip;
    public String addressLine1;
    public String addressLine2;
    public String invoiceName;        // NAZWA_FAKTURY
    // Uwagi
    public String note;

    // Suma
    public BigDecimal totalGross;
    /**
     * Starts null, like totalGross, so code that compares or adds them must handle null.
     */
    public BigDecimal paidAmount;

    // Płatność
    public String paymentMethod;
    public Date saleDate;             // DATA_SPRZEDAZY

    // Pozycje
    public List lines = new ArrayList<>();
}
