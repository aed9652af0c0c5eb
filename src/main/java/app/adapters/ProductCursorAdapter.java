/*
 * Binds product rows from a Cursor to article_item views, showing name, symbol, barcode, two stock
 * quantities and net price. newView only inflates. bindView looks up the child views each time,
 * loads the current cursor row into a fresh ProductRecord and fills the texts. It also shows or
 * hides the two quantity containers based on the role name read from AppPreferences.
 * findPositionById is a separate helper that scans a cursor for a given _id and leaves the cursor
 * moved.
 */
package app.adapters;

import pl.quarotra.ihm.R;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.sales.model.ProductRecord;

/**
 * Each row is shown as a ProductRecord read from the current cursor row.
 */
public class ProductCursorAdapter extends CursorAdapter {
	/**
	 * Created once per adapter and asked for the role name on every bindView call.
	 */
	private AppPreferences settings;

	public ProductCursorAdapter(Context context, Cursor cursor) {
		// With flags 0, the adapter neither registers a content observer nor requeries on its own.
		super(context, cursor, 0);
		// Built from the context passed in, so it exists before any row is bound.
		this.settings = new AppPreferences(context);
	}

	/**
	 * This moves the cursor. It returns 0 for no match or an empty cursor, which is the same value
	 * as a match on the first row.
	 */
	public int findPositionById(Cursor cursor, int id) {
		// Throws IllegalArgumentException if the cursor has no _id column.
		int idIndex = cursor.getColumnIndexOrThrow("_id");
		// The scan starts from the first row, whatever the cursor's current position. On an empty
		// cursor, moveToFirst fails and isAfterLast ends the loop at once.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int rowId = cursor.getInt(idIndex);
			if (rowId == id) {
				// Returns with the cursor left on the matching row. For example, id 42 found on
				// the third row gives position 2.
				return cursor.getPosition();
			}
			cursor.moveToNext();
		}
		return 0;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tvName = (TextView) view.findViewById(R.id.itemName);
		TextView tvCode = (TextView) view.findViewById(R.id.itemSymbol);
		TextView tvEan = (TextView) view.findViewById(R.id.itemBarCode);
		TextView tvQtyOn = (TextView) view.findViewById(R.id.itemQtyOn);
		TextView tvQtyMg = (TextView) view.findViewById(R.id.itemQtyMg);
		TextView tvPrice = (TextView) view.findViewById(R.id.itemPrice);

		// A new record is made for each bind, so no values carry over between rows.
		ProductRecord record = new ProductRecord();
		record.readFromCursor(cursor);

		tvName.setText(AppUtils.nullToEmpty(record.goodsName));
		tvCode.setText(AppUtils.nullToEmpty(record.symbol));
		tvEan.setText(AppUtils.nullToEmpty(record.barcode));

		LinearLayout llMg = (LinearLayout) view.findViewById(R.id.layoutMg);
		// Layouts without this container skip both the visibility change and the quantity text.
		if (llMg != null) {
			// The role match ignores case. When the container is hidden, its quantity text is left
			// as it was.
			if (this.settings.getRoleName().equalsIgnoreCase("Preseller")) {
				llMg.setVisibility(View.GONE);
			} else {
				llMg.setVisibility(View.VISIBLE);
				tvQtyOn.setText(AppUtils.formatAmount(record.stockQty));
			}
		}

		// Same pattern as the block above, keyed on the role name Vanseller and the other quantity
		// text.
		LinearLayout llVan = (LinearLayout) view.findViewById(R.id.layoutVan);
		if (llVan != null) {
			if (this.settings.getRoleName().equalsIgnoreCase("Vanseller")) {
				llVan.setVisibility(View.GONE);
			} else {
				llVan.setVisibility(View.VISIBLE);
				tvQtyMg.setText(AppUtils.formatAmount(record.stockQtyMg));
			}
		}

		// The price is set for every row, whatever the role.
		tvPrice.setText(AppUtils.formatMoney(record.netPrice));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The parent is passed with attachToRoot false, so the row gets the parent's layout params
		// without being added; the list view adds it itself.
		return LayoutInflater.from(context).inflate(R.layout.article_item,
				parent, false);
	}

}
