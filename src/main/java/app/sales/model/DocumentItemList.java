/*
 * ArrayList of DocumentItem entries that adds no fields or methods.
 */
package app.sales.model;

import java.util.ArrayList;

public class DocumentItemList extends ArrayList<DocumentItem> {
}
