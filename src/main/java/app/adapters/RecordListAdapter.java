/*
 * Binds Product objects to rows of the invoice_line_item layout. getView inflates a row and caches
 * its seven text views in a RecordViewHolder stored as the view tag only when no recycled row is
 * passed; otherwise it reads the holder back from the tag. Every text view is then rebound from
 * the product at that position, so recycled rows show no stale values.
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
import app.sales.model.Product;

import java.util.List;

/**
 * Shows Product rows.
 */
public class RecordListAdapter extends ArrayAdapter {

    private final Activity activity;
    /**
     * Kept alongside the superclass copy. getItem and getView cast its elements to Product, so any
     * other type throws ClassCastException.
     */
    private final List items;

    public RecordListAdapter(Activity activity, List items) {
        super(activity, R.layout.invoice_line_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Product getItem(int position) {
        return (Product) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RecordViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // A null root means the inflated row is returned unattached, for the ListView to add
            // itself.
            view = inflater.inflate(R.layout.invoice_line_item, null, true);

            viewHolder = new RecordViewHolder();
            // Every id must exist in that layout. Otherwise findViewById returns null and
            // the setText calls below throw.
            viewHolder.numberView = (TextView) view.findViewById(R.id.invoice_line_lp);
            viewHolder.codeView = (TextView) view.findViewById(R.id.invoice_line_name);
            viewHolder.nameView = (TextView) view.findViewById(R.id.invoice_line_symbol);
            viewHolder.dateView = (TextView) view.findViewById(R.id.invoice_line_quantity);
            viewHolder.typeView = (TextView) view.findViewById(R.id.invoice_line_price);
            viewHolder.amountView = (TextView) view.findViewById(R.id.invoice_line_discount);
            viewHolder.statusView = (TextView) view.findViewById(R.id.invoice_line_value);
            view.setTag(viewHolder);
        } else {
            // Relies on every row this adapter inflates getting its holder in the branch above; a
            // row with another tag would fail the cast.
            viewHolder = (RecordViewHolder) view.getTag();
        }

        // Unlike the position-based numbering in NumberedListAdapter, the number shown below comes
        // from the product's own lineNumber, so it stays the same however the list is ordered.
        Product product = (Product) items.get(position);

        // numberView shows lineNumber, codeView the productName and nameView the symbol, the last two
        // null-safe. The numeric views show quantity, price, discount and value
        // through the formatters called here, with value formatted as money.
        viewHolder.numberView.setText(String.valueOf(product.lineNumber));
        viewHolder.codeView.setText(AppUtils.nullToEmpty(product.productName));
        viewHolder.nameView.setText(AppUtils.nullToEmpty(product.symbol));

        viewHolder.dateView.setText(AppUtils.formatAmount(product.quantity));
        viewHolder.typeView.setText(AppUtils.formatMoney(product.price));
        viewHolder.amountView.setText(AppUtils.formatPercentDecimal(product.discount));
        viewHolder.statusView.setText(AppUtils.formatMoney(product.value));
        return view;
    }

    static class RecordViewHolder {
        public TextView numberView;
        public TextView codeView;
        public TextView nameView;
        public TextView dateView;
        public TextView typeView;
        public TextView amountView;
        public TextView statusView;
    }
}
