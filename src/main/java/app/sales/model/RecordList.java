/*
 * ArrayList subclass with no element type, adding no behaviour.
 */
package app.sales.model;

import java.util.ArrayList;

public class RecordList extends ArrayList {
}
