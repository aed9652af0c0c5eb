/*
 * Untyped ArrayList subclass used as DocumentBundle's entries collection, created empty when none
 * is given.
 */
package app.sales.model;

import java.util.ArrayList;

public class EntryList extends ArrayList {
    public EntryList() {
        super();
    }
}
