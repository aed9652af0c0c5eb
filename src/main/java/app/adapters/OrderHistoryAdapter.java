/*
 * Binds OrderSummary records to summary_item rows in an order history list. A row is inflated
 * once, and its five text views are cached in an OrderHistoryViewHolder kept in the view's tag.
 * Each getView call fills them from the record at that position with the number line, net value,
 * status line and two dates. The list given to the constructor is stored here and read directly by
 * getItem and getView.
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
import app.sales.model.OrderSummary;

import java.util.List;

/**
 * Lists OrderSummary records. Each list element must be an OrderSummary, or the casts in getItem and
 * getView throw.
 */
public class OrderHistoryAdapter extends ArrayAdapter {
	private Activity activity;
	/**
	 * Raw list whose elements are cast to OrderSummary each time they are read.
	 */
	private List items;

	public OrderHistoryAdapter(Activity activity, List items) {
		super(activity, R.layout.summary_item, items);

		this.activity = activity;
		this.items = items;
	}

	@Override
	public OrderSummary getItem(int position) {
		// The position is passed to the list unchecked.
		return (OrderSummary) items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OrderHistoryViewHolder viewHolder;

		// convertView is null when the list view has no row to recycle. Only then is the layout
		// inflated and the lookups done.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.summary_item, null, true);
			viewHolder = new OrderHistoryViewHolder();
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.summaryNameText);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.summaryDateText);
			viewHolder.codeView = (TextView) convertView
					.findViewById(R.id.summaryCodeText);
			viewHolder.quantityView = (TextView) convertView
					.findViewById(R.id.summaryQuantityText);
			viewHolder.priceView = (TextView) convertView
					.findViewById(R.id.summaryPriceText);
			// The holder is stored in the tag, so a recycled row reuses the views already looked
			// up instead of searching again.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (OrderHistoryViewHolder) convertView.getTag();
		}

		// Read on every call, because a recycled row may have shown another record before.
		OrderSummary record = (OrderSummary) items.get(position);

		// Each view is filled by position, not by its name. dateView gets the net value as money,
		// codeView gets the status line, and quantityView and priceView get the issue and placed
		// dates.
		viewHolder.nameView.setText(record.getNumberLine());
		viewHolder.dateView.setText(AppUtils.formatMoney(record.netValue));
		viewHolder.codeView.setText(record.getStatusLine());
		viewHolder.quantityView.setText(AppUtils.formatDate(record.issueDate));
		viewHolder.priceView.setText(AppUtils.formatDate(record.placedDate));

		return convertView;
	}

	/**
	 * Plain holder for the cached text views of one row.
	 */
	static class OrderHistoryViewHolder {
		public TextView nameView;
		public TextView dateView;
		public TextView codeView;
		public TextView quantityView;
		public TextView priceView;
	}
}
