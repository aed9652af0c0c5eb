/*
 * Binds a list of OrderLine records to rows of the detail_lines_item layout, one row per position.
 * getView inflates a row only when no recycled view is passed in, keeps its text views in a
 * DetailViewHolder stored as the view's tag, and on reuse reads that holder back instead of
 * looking the views up again. Each row's texts come from the record at that position, formatted
 * through AppUtils.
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
import app.sales.model.OrderLine;

import java.util.List;

public class DetailAdapter extends ArrayAdapter {
	private final Activity activity;
	/**
	 * The same list handed to the superclass; getItem and getView read it directly and cast each
	 * element to OrderLine, so an element of another type throws ClassCastException.
	 */
	private final List items;

	public DetailAdapter(Activity activity, List items) {
		super(activity, R.layout.detail_lines_item, items);

		this.activity = activity;
		this.items = items;
	}

	@Override
	public OrderLine getItem(int position) {
		return (OrderLine) items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DetailViewHolder viewHolder;

		// With no recycled row a new one is inflated and its holder built; otherwise the holder
		// attached by setTag below is reused, which works because every row this adapter returns
		// was made in this branch.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.detail_lines_item, null,
					true);
			viewHolder = new DetailViewHolder();
			viewHolder.indexView = (TextView) convertView
					.findViewById(R.id.prdIndex);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.prdName);
			viewHolder.codeView = (TextView) convertView
					.findViewById(R.id.prdCode);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.prdDate);
			viewHolder.sumView = (TextView) convertView
					.findViewById(R.id.prdAmount);
			viewHolder.noteView = (TextView) convertView
					.findViewById(R.id.prdNote);
			viewHolder.statusView = (TextView) convertView
					.findViewById(R.id.prdStatus);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DetailViewHolder) convertView.getTag();
		}

		OrderLine record = (OrderLine) items.get(position);

		// The shown index is one-based: position 0 displays "1", position 4 displays "5".
		viewHolder.indexView.setText(String.valueOf(position + 1));
		// Each view is filled by position, not by its name. codeView gets the product symbol,
		// dateView gets the quantity through formatAmount, and sumView gets the price as money.
		viewHolder.nameView.setText(AppUtils.nullToEmpty(record.productName));
		viewHolder.codeView.setText(AppUtils.nullToEmpty(record.productSymbol));
		viewHolder.dateView.setText(AppUtils.formatAmount(record.quantity));
		viewHolder.sumView.setText(AppUtils.formatMoney(record.price));
		// The discount goes through formatPercentDecimal, and statusView shows the getTotal result
		// as money.
		viewHolder.noteView.setText(AppUtils.formatPercentDecimal(record.discount));
		viewHolder.statusView.setText(AppUtils.formatMoney(record.getTotal()));

		return convertView;
	}

	/**
	 * Caches the seven text views of one row so a recycled row skips findViewById.
	 */
	static class DetailViewHolder {
		public TextView indexView;
		public TextView nameView;
		public TextView codeView;
		public TextView dateView;
		public TextView sumView;
		public TextView noteView;
		public TextView statusView;
	}
}
