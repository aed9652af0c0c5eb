/*
 * Binds InfoItem records to numbered total_item rows showing an item's name and text. A row is
 * inflated once, and its three text views are kept in a RelatedInfoViewHolder attached as the tag.
 * Every getView call rewrites them from the record at that position, so recycled rows never keep
 * old text.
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
import app.sales.model.InfoItem;

import java.util.List;

/**
 * Lists InfoItem records. Each list element must be an InfoItem, or the casts throw
 * ClassCastException.
 */
public class RelatedInfoAdapter extends ArrayAdapter {
	private final Activity activity;
	/**
	 * The list given to the superclass, read directly with a cast to InfoItem.
	 */
	private final List items;

	public RelatedInfoAdapter(Activity activity, List items) {
		super(activity, R.layout.total_item, items);

		this.activity = activity;
		this.items = items;
	}

	@Override
	public InfoItem getItem(int position) {
		// The position is handed to the list unchecked.
		return (InfoItem) items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RelatedInfoViewHolder viewHolder;

		// Only a missing convertView leads to inflation; otherwise the cached holder is taken from
		// the tag.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// With a null root, the layout's root params are ignored and nothing is attached.
			convertView = inflater.inflate(R.layout.total_item, null, true);
			viewHolder = new RelatedInfoViewHolder();
			viewHolder.indexView = (TextView) convertView
					.findViewById(R.id.totalIndex);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.totalName);
			viewHolder.valueView = (TextView) convertView
					.findViewById(R.id.totalValue);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RelatedInfoViewHolder) convertView.getTag();
		}

		// Read on each call, since the row may be a recycled one from another position.
		InfoItem record = (InfoItem) items.get(position);

		// Numbering is one-based, so position 0 shows "1".
		viewHolder.indexView.setText(String.valueOf(position + 1));
		viewHolder.nameView.setText(AppUtils.nullToEmpty(record.name));
		// Name and text both pass through nullToEmpty, so a null field shows as empty text
		// instead of reaching setText.
		viewHolder.valueView.setText(AppUtils.nullToEmpty(record.text));

		return convertView;
	}

	/**
	 * Caches the three text views of one row.
	 */
	static class RelatedInfoViewHolder {
		public TextView indexView;
		public TextView nameView;
		public TextView valueView;
	}
}
