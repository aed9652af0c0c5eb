/*
 * Untyped ArrayList subclass that adds no members of its own.
 */
package app.sales.model;

import java.util.ArrayList;

public class GoodsList extends ArrayList {
}
