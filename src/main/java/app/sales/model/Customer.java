/*
 * Immutable snapshot of one contractor with its unsettled-invoice totals, built from a long
 * positional argument list. The constructor derives two values: balance as the negated unsettled
 * amount, and details as a comma-joined address line. A protected copy constructor lets subclasses
 * start from an existing Customer, copying every field including the mutable blockade.
 */
package app.sales.model;

import java.math.BigDecimal;

import app.core.AppUtils;

/**
 * Contractor (KONTRAHENCI row) with its unsettled-invoice totals, as ContractorCursor reads it.
 * Only the columns that callers read are kept.
 */
public class Customer {

    public final int customerId;
    public final String externalId;
    public final String csk;
    public final String shortName;
    public final String name;
    public final String nip;
    public final String postalCode;
    public final String city;
    public final String locality;                   // POCZTA
    public final String address;
    public final String phoneNumber;
    public final String email;
    public final int priceListId;
    public final BigDecimal creditLimit;
    public final BigDecimal discount;
    public final int paymentDaysDefault;
    /**
     * Boxed, but the main constructor always sets it from an int, so it is non-null there. The
     * copy constructor takes whatever the source holds.
     */
    public final Integer unsettledInvoiceCount;
    /**
     * Set only by negating unsettledAmount, so a non-negative unsettled amount always gives a
     * balance of zero or less.
     */
    public final BigDecimal balance;
    /**
     * Example: address "Main 1", postal code "00-001" and a null locality give "Main 1, 00-001, ".
     * A NIP of "123" then appends ", NIP: 123".
     */
    public final String details;
    // No column holds a blockade, so it stays null.
    public Boolean blockade;

    /**
     * The arguments are positional, and many share a type, so swapping two String or BigDecimal
     * arguments compiles and stores the wrong data. unsettledAmount must not be null, because
     * negate is called on it.
     */
    public Customer(int customerId, String externalId, String csk, String symbol, String shortName, String name,
                    String nip, String postalCode, String city, String locality, String address, String type,
                    String phoneNumber, String email, int priceListId, Integer individualPriceListId,
                    BigDecimal creditLimit, BigDecimal discount, int paymentDaysDefault, int paymentDaysMax,
                    int unsettledInvoiceCount, BigDecimal unsettledAmount, int documentCount, BigDecimal salesValue,
                    boolean isNew, String description) {
        this.customerId = customerId;
        this.externalId = externalId;
        this.csk = csk;
        this.shortName = shortName;
        this.name = name;
        this.nip = nip;
        this.postalCode = postalCode;
        this.city = city;
        this.locality = locality;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.priceListId = priceListId;
        this.creditLimit = creditLimit;
        this.discount = discount;
        this.paymentDaysDefault = paymentDaysDefault;
        this.unsettledInvoiceCount = unsettledInvoiceCount;
        // What is left to pay on the unsettled invoices, as a debt: 150.00 owed gives -150.00.
        this.balance = unsettledAmount.negate();
        // The address part of KONTRAHENT_INFO: null parts show empty, a null NIP drops its part.
        this.details = AppUtils.nullToEmpty(address) + ", " + AppUtils.nullToEmpty(postalCode) + ", "
                + AppUtils.nullToEmpty(locality) + (nip != null ? ", NIP: " + nip : "");
    }

    /**
     * Copies references, not values. String and BigDecimal are immutable, so neither object can
     * change the other through them.
     */
    protected Customer(Customer other) {
        this.customerId = other.customerId;
        this.externalId = other.externalId;
        this.csk = other.csk;
        this.shortName = other.shortName;
        this.name = other.name;
        this.nip = other.nip;
        this.postalCode = other.postalCode;
        this.city = other.city;
        this.locality = other.locality;
        this.address = other.address;
        this.phoneNumber = other.phoneNumber;
        this.email = other.email;
        this.priceListId = other.priceListId;
        this.creditLimit = other.creditLimit;
        this.discount = other.discount;
        this.paymentDaysDefault = other.paymentDaysDefault;
        this.unsettledInvoiceCount = other.unsettledInvoiceCount;
        this.balance = other.balance;
        this.details = other.details;
        // blockade is the one mutable field, so setting it on the copy later does not reach the
        // source.
        this.blockade = other.blockade;
    }
}
