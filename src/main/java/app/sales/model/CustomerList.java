/*
 * Untyped ArrayList subclass used as DocumentBundle's customer collection.
 */
package app.sales.model;

import java.util.ArrayList;

public class CustomerList extends ArrayList {
}
