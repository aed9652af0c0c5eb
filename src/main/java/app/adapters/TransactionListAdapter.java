/*
 * Binds SaleLine objects to rows of the transaction_list_item layout. getView inflates a row and
 * caches its seven text views in a TransactionViewHolder set as the view tag only when no recycled
 * row is passed; otherwise it reuses that holder. Every call then rebinds all seven views from the
 * sale line at the position, formatting the date, quantity, price, discount and total through
 * AppUtils.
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
import app.sales.model.SaleLine;

import java.util.List;

public class TransactionListAdapter extends ArrayAdapter {

    private final Activity activity;
    /**
     * The same list given to the superclass. getItem and getView cast its elements to SaleLine, so
     * other types throw ClassCastException.
     */
    private final List items;

    public TransactionListAdapter(Activity activity, List items) {
        super(activity, R.layout.transaction_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public SaleLine getItem(int position) {
        return (SaleLine) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TransactionViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null root the row comes back unattached, and the ListView adds it.
            view = inflater.inflate(R.layout.transaction_list_item, null, true);

            viewHolder = new TransactionViewHolder();
            viewHolder.amountView = (TextView) view.findViewById(R.id.transaction_list_item_amount);
            viewHolder.titleView = (TextView) view.findViewById(R.id.transaction_list_item_title);
            viewHolder.referenceView = (TextView) view.findViewById(R.id.transaction_list_item_reference);

            viewHolder.dateView = (TextView) view.findViewById(R.id.transaction_list_item_date);
            viewHolder.codeView = (TextView) view.findViewById(R.id.transaction_list_item_code);
            viewHolder.valueView = (TextView) view.findViewById(R.id.transaction_list_item_value);
            viewHolder.summaryView = (TextView) view.findViewById(R.id.transaction_list_item_summary);
            view.setTag(viewHolder);
        } else {
            // Relies on the tag set when this adapter inflated the row; any other tag fails the
            // cast.
            viewHolder = (TransactionViewHolder) view.getTag();
        }

        SaleLine saleLine = (SaleLine) items.get(position);
        // amountView shows the sale date, titleView the document name and referenceView the
        // customer name. The document name and customer name are set without nullToEmpty.
        viewHolder.amountView.setText(AppUtils.formatDate(saleLine.saleDate));
        viewHolder.titleView.setText(saleLine.documentName);
        viewHolder.referenceView.setText(saleLine.customerName);

        // dateView shows the quantity through formatAmount, codeView the price as money, and
        // valueView the discount through formatPercentDecimal.
        viewHolder.dateView.setText(AppUtils.formatAmount(saleLine.quantity));
        viewHolder.codeView.setText(AppUtils.formatMoney(saleLine.price));
        viewHolder.valueView.setText(AppUtils.formatPercentDecimal(saleLine.discount));
        // The total comes from calling getTotal on the sale line, not from a field, and is
        // formatted as money like the price.
        viewHolder.summaryView.setText(AppUtils.formatMoney(saleLine.getTotal()));

        return view;
    }

    static class TransactionViewHolder {

        public TextView amountView;
        public TextView titleView;
        public TextView referenceView;

        public TextView dateView;
        public TextView codeView;
        public TextView valueView;
        public TextView summaryView;
    }
}
