/*
 * Extends a customer with the collections loaded for it: documents, invoice lines, products, a
 * price list, entries, customers and payments. The constructor copies the customer through the
 * Customer base and replaces each null collection with an empty one, so the sums below can iterate
 * without null checks; priceList is the one reference kept as given and may be null. lineTotal
 * sums the unpaid part of the lines, and outstandingBalance subtracts the unpaid part of the
 * documents from the customer's balance.
 */
package app.sales.model;

import java.math.BigDecimal;

public class DocumentBundle extends  Customer {

    public final DocumentList documents;
    public final InvoiceList lines;
    public final ProductList products;
    public final PriceList priceList;
    public final EntryList entries;
    public final CustomerList customers;
    public final RecordList payments;

    public DocumentBundle(Customer customer, DocumentList documents, InvoiceList lines, ProductList products, PriceList priceList,
                          EntryList entries, CustomerList customers, RecordList payments) {
        super(customer);

        if(documents != null) {
            this.documents = documents;
        } else {
            this.documents = new DocumentList();
        }
        if(lines != null) {
            this.lines = lines;
        } else {
            this.lines = new InvoiceList();
        }
        if(products != null) {
            this.products = products;
        } else {
            this.products = new ProductList();
        }
        this.priceList = priceList;
        if(entries != null) {
            this.entries = entries;
        } else {
            this.entries = new EntryList();
        }
        if(customers != null) {
            this.customers = customers;
        } else {
            this.customers = new CustomerList();
        }
        if(payments != null) {
            this.payments = payments;
        } else {
            this.payments = new RecordList();
        }
    }

    /**
     * Adds totalValue minus paidAmount for each line; an empty list gives BigDecimal.ZERO. For
     * lines of 100.00 paid 40.00 and 50.00 paid 50.00 the result is 60.00.
     */
    public BigDecimal lineTotal() {
        BigDecimal lineTotal = BigDecimal.ZERO;
        for(UnsettledInvoice line : lines) {
            lineTotal = lineTotal.add(line.totalValue.subtract(line.paidAmount));
        }
        return lineTotal;
    }

    // Customer balance reduced by the unpaid part of every document.
    public BigDecimal outstandingBalance() {
        // Starts from the inherited balance, or 0.00 when it is null; a balance of 200.00 with one
        // document of netValue 150.00 and paidValue 50.00 gives 100.00.
        BigDecimal balance = this.balance;
        if(balance == null) {
            balance = BigDecimal.ZERO.setScale(2);
        }
        for(Invoice doc : documents) {
            balance = balance.subtract(doc.netValue.subtract(doc.paidValue));
        }
        return balance;
    }
}
