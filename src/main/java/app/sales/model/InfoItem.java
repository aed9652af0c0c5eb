/*
 * Mutable set of strings for one INF element. Every field starts null.
 */
package app.sales.model;

/**
 * Plain mutable holder for one INF element of a server order.
 */
public class InfoItem {
    public String personTypeKey;
    public String typeName;
    public String text;
    public String symbol;
    public String name;
    public String contractorId;
    public String infoId;
}
