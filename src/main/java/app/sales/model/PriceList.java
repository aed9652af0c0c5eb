/*
 * Holds one price list with its id, name, price mode text and gross flag; toString shows the id,
 * name and priceMode but not grossMode.
 */
package app.sales.model;

public class PriceList {

    public final int priceListId;
    public final String name;
    public final String priceMode;
    public final boolean grossMode;

    public PriceList(int priceListId, String name, String priceMode, boolean grossMode) {
        this.priceListId = priceListId;
        this.name = name;
        this.priceMode = priceMode;
        this.grossMode = grossMode;
    }

    @Override
    public String toString() {
        return String.format("Cennik id: %s, nazwa: %s, brutto/netto: %s", priceListId, name, priceMode);
    }
}
