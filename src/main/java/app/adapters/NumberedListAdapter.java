/*
 * Shows DocumentItem entries from a DocumentItemList as rows of the numbered_list_view_item
 * layout. A row is inflated only when no recycled one is passed, and its seven text views are
 * cached in a NumberedRowViewHolder kept in the view tag, so later calls only rebind. The row
 * number comes from the position rather than from the item, and the numeric fields pass through
 * AppUtils formatters.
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

public class NumberedListAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * Passed to the ArrayAdapter superclass as its backing list and read here with get, so its
     * elements must be DocumentItem.
     */
    private DocumentItemList items;

    public NumberedListAdapter(Activity activity, DocumentItemList items) {
        super(activity, R.layout.numbered_list_view_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public DocumentItem getItem(int position) {
        return (DocumentItem) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NumberedRowViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.numbered_list_view_item, null, true);

            viewHolder = new NumberedRowViewHolder();
            viewHolder.indexView = (TextView) view.findViewById(R.id.numbered_list_view_index);
            viewHolder.codeView = (TextView) view.findViewById(R.id.numbered_list_view_code);
            viewHolder.nameView = (TextView) view.findViewById(R.id.numbered_list_view_name);
            viewHolder.dateView = (TextView) view.findViewById(R.id.numbered_list_view_date);
            viewHolder.typeView = (TextView) view.findViewById(R.id.numbered_list_view_type);
            viewHolder.amountView = (TextView) view.findViewById(R.id.numbered_list_view_amount);
            viewHolder.statusView = (TextView) view.findViewById(R.id.numbered_list_view_status);
            view.setTag(viewHolder);
        } else {
            viewHolder = (NumberedRowViewHolder) view.getTag();
        }

        DocumentItem item = (DocumentItem) items.get(position);
        // Positions are zero-based, so the first row shows 1 and the tenth shows 10. The number
        // follows list order, not anything stored in the item.
        viewHolder.indexView.setText(String.valueOf(position + 1));
        // Null product names and symbols show as empty text.
        viewHolder.codeView.setText(AppUtils.nullToEmpty(item.productName));
        viewHolder.nameView.setText(AppUtils.nullToEmpty(item.symbol));

        // The slots do not match their names here: dateView holds quantity, typeView the net
        // price, amountView the discount and statusView the net total.
        viewHolder.dateView.setText(AppUtils.formatAmount(item.quantity));
        viewHolder.typeView.setText(AppUtils.formatMoney(item.netPrice));
        viewHolder.amountView.setText(AppUtils.formatPercentDecimal(item.discount));
        viewHolder.statusView.setText(AppUtils.formatMoney(item.netTotal));
        return view;
    }

    static class NumberedRowViewHolder {
        public TextView indexView;
        public TextView codeView;
        public TextView nameView;
        public TextView dateView;
        public TextView typeView;
        public TextView amountView;
        public TextView statusView;
    }
}
