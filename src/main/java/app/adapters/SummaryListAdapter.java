/*
 * Binds DocumentItem entries from a DocumentItemList to rows of the numbered_list_view_item
 * layout, the same layout NumberedListAdapter uses. getView inflates a row and caches its seven
 * text views in a SummaryViewHolder kept in the view tag only when no recycled row is given;
 * otherwise it reads that holder back. Each call rebinds every text view from the item at the
 * index and numbers the rows from one.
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
import app.sales.model.DocumentItem;
import app.sales.model.DocumentItemList;

/**
 * Same row shape as NumberedListAdapter, but with orderedQuantity in place of quantity.
 */
public class SummaryListAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * Passed to the superclass and read directly with get; every element must be a DocumentItem or
     * the casts throw.
     */
    private DocumentItemList items;

    public SummaryListAdapter(Activity activity, DocumentItemList items) {
        super(activity, R.layout.numbered_list_view_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public DocumentItem getItem(int index) {
        return (DocumentItem) items.get(index);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        SummaryViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.numbered_list_view_item, null, true);

            viewHolder = new SummaryViewHolder();
            // All of these ids must exist in that layout. Otherwise findViewById yields
            // null and binding throws.
            viewHolder.indexView = (TextView) view.findViewById(R.id.numbered_list_view_index);
            viewHolder.codeView = (TextView) view.findViewById(R.id.numbered_list_view_code);
            viewHolder.nameView = (TextView) view.findViewById(R.id.numbered_list_view_name);
            viewHolder.dateView = (TextView) view.findViewById(R.id.numbered_list_view_date);
            viewHolder.typeView = (TextView) view.findViewById(R.id.numbered_list_view_type);
            viewHolder.amountView = (TextView) view.findViewById(R.id.numbered_list_view_amount);
            viewHolder.statusView = (TextView) view.findViewById(R.id.numbered_list_view_status);
            view.setTag(viewHolder);
        } else {
            // A recycled row must come from this adapter so that its tag holds a
            // SummaryViewHolder; a different tag fails the cast.
            viewHolder = (SummaryViewHolder) view.getTag();
        }

        DocumentItem item = (DocumentItem) items.get(index);
        // Index 0 shows 1 and index 4 shows 5, so the numbering follows the current list order.
        viewHolder.indexView.setText(String.valueOf(index + 1));

        viewHolder.codeView.setText(AppUtils.nullToEmpty(item.productName));
        viewHolder.nameView.setText(AppUtils.nullToEmpty(item.symbol));

        // orderedQuantity goes through the same formatAmount call that NumberedListAdapter applies
        // to quantity, so both lists format this slot alike.
        viewHolder.dateView.setText(AppUtils.formatAmount(item.orderedQuantity));
        viewHolder.typeView.setText(AppUtils.formatMoney(item.netPrice));
        viewHolder.amountView.setText(AppUtils.formatPercentDecimal(item.discount));
        viewHolder.statusView.setText(AppUtils.formatMoney(item.netTotal));
        return view;
    }

    static class SummaryViewHolder {
        public TextView indexView;
        public TextView codeView;
        public TextView nameView;
        public TextView dateView;
        public TextView typeView;
        public TextView amountView;
        public TextView statusView;
    }
}
