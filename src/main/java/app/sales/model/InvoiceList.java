package app.sales.model;

import java.util.ArrayList;

/**
 * Typed list of Invoice2 entries. It adds no behaviour.
 */
public class InvoiceList extends ArrayList<Invoice2> {
}
