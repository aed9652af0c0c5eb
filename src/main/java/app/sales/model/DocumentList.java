/*
 * ArrayList of Invoice objects that DocumentBundle iterates to compute the outstanding balance.
 */
package app.sales.model;

import java.util.ArrayList;

public class DocumentList extends ArrayList<Invoice> {
    public DocumentList() {
        super();
    }

}
