/*
 * Binds a list of Invoice records to rows of the document_item layout, reusing recycled rows
 * through a DocumentViewHolder kept in the view tag. For each row it shows the title, the net
 * value as money and the customer info, then picks one status label and date by precedence: sent
 * date first, else approved date, else issue date. Two icons separately show whether the invoice
 * has an approved date and whether it has a sent date.
 */
package app.adapters;

import pl.quarotra.ihm.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppUtils;
import app.sales.model.Invoice;

import java.util.List;

public class DocumentAdapter extends ArrayAdapter {
	private Activity activity;
	/**
	 * The same list handed to the superclass; getItem and getView cast each element to Invoice, so
	 * an element of another type throws ClassCastException.
	 */
	private List items;

	public DocumentAdapter(Activity activity, List items) {
		super(activity, R.layout.document_item, items);

		this.activity = activity;
		this.items = items;
	}

	@Override
	public Invoice getItem(int position) {
		return (Invoice) items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DocumentViewHolder viewHolder;

		// A new row is inflated only when none is recycled; a reused row must carry the holder set
		// by setTag below.
		if (convertView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.document_item, null, true);
			viewHolder = new DocumentViewHolder();
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.formTitle);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.formIssued);
			viewHolder.descriptionView = (TextView) convertView
					.findViewById(R.id.formDescription);
			
			viewHolder.statusLabel = (TextView) convertView
					.findViewById(R.id.formStatusLabel);
			viewHolder.statusDateView = (TextView) convertView
					.findViewById(R.id.formStatusDate);
			
			viewHolder.statusIcon = (ImageView) convertView
					.findViewById(R.id.formStatusIcon);
			viewHolder.typeIcon = (ImageView) convertView
					.findViewById(R.id.docTypeIcon);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DocumentViewHolder) convertView.getTag();
		}

		Invoice record = (Invoice) items.get(position);

		viewHolder.titleView.setText(record.title);
		// dateView holds the net value formatted as money, not a date.
		viewHolder.dateView.setText(AppUtils.formatMoney(record.netValue));
		viewHolder.descriptionView.setText(record.customerInfo);

		// Example: an invoice with both sentDate and approvedDate set shows the sent label and the
		// sent date; the approved date appears only when sentDate is null, and issueDate is used
		// when both are null.
		if (record.sentDate != null) {
			viewHolder.statusLabel.setText("Wysłano:");
			viewHolder.statusDateView
					.setText(AppUtils.formatDate(record.sentDate));
		} else if (record.approvedDate != null) {
			viewHolder.statusLabel.setText("Zatwierdzono:");
			viewHolder.statusDateView.setText(AppUtils
					.formatDate(record.approvedDate));
		} else {
			viewHolder.statusLabel.setText("Wystawiono:");
			viewHolder.statusDateView
					.setText(AppUtils.formatDate(record.issueDate));
		}

		// The icons don't follow the label precedence: each tests its own date, so a sent but
		// unapproved invoice shows the status_ok_off icon beside the doc_type_disk_on icon.
		if (record.approvedDate == null) {
			viewHolder.statusIcon.setImageResource(R.drawable.status_ok_off);
		} else {
			viewHolder.statusIcon.setImageResource(R.drawable.status_ok_on);
		}

		if (record.sentDate == null) {
			viewHolder.typeIcon
					.setImageResource(R.drawable.doc_type_disk_off);
		} else {
			viewHolder.typeIcon.setImageResource(R.drawable.doc_type_disk_on);
		}

		return convertView;
	}

	/**
	 * Caches the five text views and two image views of one row so a recycled row skips
	 * findViewById.
	 */
	static class DocumentViewHolder {
		public TextView titleView;
		public TextView dateView;
		public TextView descriptionView;
		public TextView statusLabel;
		public TextView statusDateView;
		public ImageView statusIcon;
		public ImageView typeIcon;
	}
}
