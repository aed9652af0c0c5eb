/*
 * Mutable holder with no methods for a payment's document, dates, amount and margin figures.
 */
package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Prosty model płatności.
 */
public class Payment {
    public String invoiceKey;
    public String documentNumber;
    public Date issueDate;
    public Date saleDate;
    public BigDecimal amount;
    public BigDecimal marginAmount;
    public BigDecimal marginPercent;
    public String customerName;
    public String customerNip;
}
