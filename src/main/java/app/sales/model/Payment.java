package app.sales.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Prosty model płatności.
 */
public class Payment {
    /**
     * Plain mutable holder. Amounts are BigDecimal and stay null until set.
     */
    public String paymentId;
    public String documentNumber;
    public Date paymentDate;
    public Date dueDate;
    public BigDecimal amount;
    public BigDecimal paidAmount;
    public BigDecimal remainingAmount;
    public String paymentType;
    public String note;
}
