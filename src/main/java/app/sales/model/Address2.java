package app.sales.model;

import app.core.AppUtils;

import java.math.BigDecimal;
import java.util.Date;

public class Address2 {

    public String city;          // miasto
    public String street;        // ulica
    public String postalCode;    // kod pocztowy
    public String nip;           // NIP kontrahenta
    public String phone;         // telefon
    public Date fromDate;        // data od
    public Date toDate;          // data do
    public BigDecimal balance;   // saldo
    public BigDecimal limit;     // limit kredytowy

    /**
     * Output has the form "first (second)", with nip first and the phone in parentheses.
     */
    public String getFullAddress() {
        return String.format("%s (%s)", AppUtils.nullToEmpty(nip), AppUtils.nullToEmpty(phone));
    }

    /**
     * Output has the form "first (second)", with the postal code first and the street in
     * parentheses.
     */
    public String getContactLine() {
        return String.format("%s (%s)", AppUtils.nullToEmpty(postalCode), AppUtils.nullToEmpty(street));
    }
}
