package app.sales.model;

import java.util.ArrayList;

/**
 * Typed list of UnsettledInvoice entries. It adds no behaviour.
 */
public class InvoiceList extends ArrayList<UnsettledInvoice> {
}
