/*
 * Binds StockEntry records to numbered position_item rows showing name, date, gross value and paid
 * amount. The first call for a row inflates it and caches five text views in a
 * RelatedInvoiceViewHolder through the tag; later calls reuse that holder. Every call rewrites all
 * five views from the entry at that position, so no text survives from a previous record.
 */
package app.adapters;

import pl.quarotra.ihm.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.core.AppUtils;
import app.sales.model.StockEntry;

import java.util.List;

/**
 * Lists StockEntry records. Each list element must be a StockEntry, or the casts in getItem and
 * getView throw.
 */
public class RelatedInvoiceAdapter extends ArrayAdapter {
	private final Activity activity;
	/**
	 * Also passed to the superclass constructor. Elements are read with a cast to StockEntry.
	 */
	private final List items;

	public RelatedInvoiceAdapter(Activity activity, List items) {
		super(activity, R.layout.position_item, items);

		this.activity = activity;
		this.items = items;
	}

	@Override
	public StockEntry getItem(int position) {
		// Narrows the return type; the position is passed on unchecked.
		return (StockEntry) items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RelatedInvoiceViewHolder viewHolder;

		// A null convertView is the only case that inflates; otherwise the list view passes in an
		// earlier row.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// With a null root the row is not attached here; the list view attaches it.
			convertView = inflater.inflate(R.layout.position_item, null, true);
			viewHolder = new RelatedInvoiceViewHolder();
			viewHolder.indexView = (TextView) convertView
					.findViewById(R.id.stockIndex);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.stockName);
			viewHolder.codeView = (TextView) convertView
					.findViewById(R.id.posCode);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.stockDate);
			viewHolder.amountView = (TextView) convertView
					.findViewById(R.id.stockAmount);
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RelatedInvoiceViewHolder) convertView.getTag();
		}

		// Fetched on each call, so a recycled row shows its new record.
		StockEntry record = (StockEntry) items.get(position);

		// Numbering is one-based, so position 0 shows "1".
		viewHolder.indexView.setText(String.valueOf(position + 1));
		// A null name becomes empty text.
		viewHolder.nameView.setText(AppUtils.nullToEmpty(record.name));
		// codeView holds the date, dateView holds the gross value and amountView the paid amount.
		// Both of the latter go through formatMoney.
		viewHolder.codeView.setText(AppUtils.formatDate(record.date));
		viewHolder.dateView.setText(AppUtils.formatMoney(record.grossValue));
		viewHolder.amountView.setText(AppUtils.formatMoney(record.paid));

		return convertView;
	}

	/**
	 * Holds the five looked-up text views of one row.
	 */
	static class RelatedInvoiceViewHolder {
		public TextView indexView;
		public TextView nameView;
		public TextView codeView;
		public TextView dateView;
		public TextView amountView;
	}
}
