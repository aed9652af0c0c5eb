/*
 * Mutable holder for an order header with its lines, info items, invoices and documents, plus four
 * getters that build display strings. Scalar fields start null and are set directly. The four
 * lists are final and created empty, so callers add to them but never replace them. Each getter
 * turns a null main part into empty text and appends a bracketed part only when its value is
 * non-empty.
 */
package app.sales.model;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.AppUtils;

/**
 * Plain mutable holder for a server order (NAG element) and the lists that come with it. The lists
 * start empty.
 */
public class OrderHeader {
    public String altKey;
    public String orderNumber;
    public String externalOrderNumber;
    public Date placedDate;
    public Date issueDate;
    public Date plannedDate;
    public String orderingParty;
    public Date completionDate;
    public String contractorId;
    public String warehouseId;
    public String fulfillingWarehouseId;
    public String paymentId;
    public String description;
    /**
     * This and the next three flags are stored as text, not boolean, so callers compare strings.
     */
    public String isTemporary;
    public String isCompleted;
    public String status;
    public String countCustomerDebt;
    public BigDecimal value;
    public BigDecimal completedValue;
    public String statusDescription;
    public String issuedBy;
    public String issuedByPhone;
    public String customerId;
    public String customerSymbol;
    public String customerFullName;
    public String customerFullName2;
    public String customerAddress;
    public String customerNip;
    public String customerRegon;
    public String customerDeliveryAddress;
    public String producerId;
    public String producerSymbol;
    public String producerFullName;
    public String producerFullName2;
    public String producerAddress;
    public String producerNip;
    public String producerRegon;
    public String mantisNotes;
    public String needsClarification;

    /**
     * Final, so the list object stays the same for the life of the header; callers change it in
     * place.
     */
    public final List<OrderLine> lines = new ArrayList<>();
    public final List<InfoItem> infos = new ArrayList<>();
    public final List<StockEntry> invoices = new ArrayList<>();
    public final List<Receipt> documents = new ArrayList<>();

    /**
     * The order number, with the external number in parentheses when there is one.
     */
    public String getOrderNoText() {
        // Example: "Z/1" with an empty external number gives "Z/1", and with "E7" gives "Z/1
        // (E7)". A null orderNumber with "E7" gives " (E7)", with a leading space.
        return AppUtils.nullToEmpty(orderNumber)
                + (TextUtils.isEmpty(externalOrderNumber) ? "" : " (" + externalOrderNumber + ")");
    }

    /**
     * Both parts of the customer's full name, separated by a space.
     */
    public String getCompanyNameText() {
        // trim removes the joining space when either part is missing: null and "B" give "B", and
        // both null give empty text.
        return (AppUtils.nullToEmpty(customerFullName) + " " + AppUtils.nullToEmpty(customerFullName2)).trim();
    }

    /**
     * The status description, with the status code in parentheses when there is one.
     */
    public String getStatusText() {
        // Same pattern: description "Open" with status "2" gives "Open (2)", and both null give
        // empty text.
        return AppUtils.nullToEmpty(statusDescription)
                + (TextUtils.isEmpty(status) ? "" : " (" + status + ")");
    }

    /**
     * Who issued the order, with the phone number in parentheses when there is one.
     */
    public String getSummaryText() {
        // A phone that is null or empty is left out entirely, so issuedBy "Office" without a phone
        // gives "Office".
        return AppUtils.nullToEmpty(issuedBy)
                + (TextUtils.isEmpty(issuedByPhone) ? "" : " (" + issuedByPhone + ")");
    }
}
