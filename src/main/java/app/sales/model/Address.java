/*
 * Immutable holder for the id and two address texts of one delivery address.
 */
package app.sales.model;

/**
 * Delivery address of a contractor (ADRESY_DOSTAW row).
 */
public class Address {

    /**
     * Key of the address row. Every field is final, so an instance never changes after
     * construction.
     */
    public final int addressId;
    public final String altAddressText;             // ALT_ADRESU_TEKST_STR, sent with an order
    public final String addressText;                // ADRES_TEKST, shown in the address list

    public Address(int addressId, int customerId, String altAddressText, String addressName, String addressText,
                   boolean isDefault) {
        this.addressId = addressId;
        this.altAddressText = altAddressText;
        this.addressText = addressText;
    }
}
