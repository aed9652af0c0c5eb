/*
 * Shows Invoice objects as rows of the document_list_item layout. Each getView call reuses the row
 * passed in when there is one and reads its DocumentViewHolder from the tag; otherwise it inflates
 * a row and caches its five text views and two icons in a new holder. Binding sets every text and
 * both icons on every path, so a recycled row never shows the previous invoice's values.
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

public class DocumentListAdapter extends ArrayAdapter {

    private final Activity activity;
    /**
     * Kept alongside the superclass copy and read directly, with each element cast to Invoice.
     */
    private final List items;

    public DocumentListAdapter(Activity activity, List items) {
        super(activity, R.layout.document_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Invoice getItem(int position) {
        return (Invoice) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DocumentViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null root the row comes back unattached, and the ListView adds the returned
            // view itself.
            view = inflater.inflate(R.layout.document_list_item, null, true);

            viewHolder = new DocumentViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.document_list_item_title);
            viewHolder.issueDateView = (TextView) view.findViewById(R.id.document_list_item_issue_date);
            viewHolder.numberView = (TextView) view.findViewById(R.id.document_list_item_number);
            viewHolder.dateLabelView = (TextView) view.findViewById(R.id.document_list_item_date_label);
            viewHolder.dateValueView = (TextView) view.findViewById(R.id.document_list_item_date_value);

            viewHolder.statusIconView = (ImageView) view.findViewById(R.id.document_list_item_status_icon);
            viewHolder.paidIconView = (ImageView) view.findViewById(R.id.document_list_item_paid_icon);

            view.setTag(viewHolder);
        } else {
            viewHolder = (DocumentViewHolder) view.getTag();
        }

        Invoice invoice = (Invoice) items.get(position);

        viewHolder.titleView.setText(invoice.title);
        // issueDateView receives the net value as money and numberView the customer info, not a
        // date or a number.
        viewHolder.issueDateView.setText(AppUtils.formatMoney(invoice.netValue));
        viewHolder.numberView.setText(invoice.customerInfo);

        // The date slot shows the latest stage present: sentDate wins over approvedDate, which
        // wins over issueDate. An invoice with both sentDate and approvedDate set shows the sent
        // label and the sent date.
        if (invoice.sentDate != null) {
            viewHolder.dateLabelView.setText("Wys\u0142ano:");
            viewHolder.dateValueView.setText(AppUtils.formatDate(invoice.sentDate));
        } else if (invoice.approvedDate != null) {
            viewHolder.dateLabelView.setText("Zatwierdzono:");
            viewHolder.dateValueView.setText(AppUtils.formatDate(invoice.approvedDate));
        } else {
            viewHolder.dateLabelView.setText("Wystawiono:");
            viewHolder.dateValueView.setText(AppUtils.formatDate(invoice.issueDate));
        }

        // The status icon is red until approvedDate is set and green after. The second icon
        // follows sentDate the same way, whatever the approval state.
        if (invoice.approvedDate == null) {
            viewHolder.statusIconView.setImageResource(R.drawable.ic_indicator_red);
        } else {
            viewHolder.statusIconView.setImageResource(R.drawable.ic_indicator_green);
        }

        if (invoice.sentDate == null) {
            viewHolder.paidIconView.setImageResource(R.drawable.ic_unpaid_red);
        } else {
            viewHolder.paidIconView.setImageResource(R.drawable.ic_paid_green);
        }

        return view;
    }

    static class DocumentViewHolder {

        public TextView titleView;
        public TextView issueDateView;
        public TextView numberView;
        public TextView dateLabelView;
        public TextView dateValueView;

        public ImageView statusIconView;
        public ImageView paidIconView;
    }
}
