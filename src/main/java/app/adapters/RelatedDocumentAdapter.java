/*
 * Binds Receipt records to numbered line_item rows showing receipt number, date and amount.
 * getView inflates a row only when none can be reused, caches its four text views in a
 * RelatedDocumentViewHolder through the tag, and fills them on every call. The index column comes
 * from the list position, so rows renumber if the list order changes.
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
import app.sales.model.Receipt;

import java.util.List;

/**
 * Lists Receipt records. Each list element must be a Receipt, or the casts throw
 * ClassCastException.
 */
public class RelatedDocumentAdapter extends ArrayAdapter {
	private final Activity activity;
	/**
	 * Final reference to the list the superclass also holds. Elements are cast to Receipt when
	 * read.
	 */
	private final List items;

	public RelatedDocumentAdapter(Activity activity, List items) {
		super(activity, R.layout.line_item, items);

		this.activity = activity;
		this.items = items;
	}

	@Override
	public Receipt getItem(int position) {
		// The position goes straight to the list.
		return (Receipt) items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RelatedDocumentViewHolder viewHolder;

		// A new row is built only when the list view offers none to recycle.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.line_item, null, true);
			viewHolder = new RelatedDocumentViewHolder();
			viewHolder.indexView = (TextView) convertView
					.findViewById(R.id.posIndex);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.posName);
			viewHolder.valueView = (TextView) convertView
					.findViewById(R.id.posValue);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.posDate);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RelatedDocumentViewHolder) convertView.getTag();
		}

		// Taken from the stored list on each call, so a reused row always shows its current
		// record.
		Receipt record = (Receipt) items.get(position);

		// Numbering is one-based, so position 0 shows "1".
		viewHolder.indexView.setText(String.valueOf(position + 1));
		// A null number is shown as empty text instead of being passed to setText.
		viewHolder.nameView.setText(AppUtils.nullToEmpty(record.number));
		// valueView holds the formatted date, and dateView holds the amount as money.
		viewHolder.valueView.setText(AppUtils.formatDate(record.date));
		viewHolder.dateView.setText(AppUtils.formatMoney(record.amount));

		return convertView;
	}

	/**
	 * Caches the four text views of one row.
	 */
	static class RelatedDocumentViewHolder {
		public TextView indexView;
		public TextView nameView;
		public TextView valueView;
		public TextView dateView;
	}
}
