/*
 * Binds Payment records to partner_list_item rows, showing document number, amount, customer name,
 * issue date and sale date. getView builds a row and its SalesHistoryViewHolder only when no row
 * is offered for reuse. The holder travels in the view's tag, and all five text views are
 * rewritten on each call from the payment at that position.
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
import app.sales.model.Payment;

import java.util.List;

/**
 * Shows Payment rows.
 */
public class SalesHistoryAdapter extends ArrayAdapter {

    private final Activity activity;
    /**
     * The list also passed to the superclass. getItem and getView cast its elements to Payment.
     */
    private final List items;

    public SalesHistoryAdapter(Activity activity, List items) {
        super(activity, R.layout.partner_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Payment getItem(int position) {
        // The position is forwarded to the list unchecked.
        return (Payment) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SalesHistoryViewHolder viewHolder;
        // Inflation and findViewById happen only here. Recycled rows take the else branch and get
        // the holder from the tag.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null root the row is returned unattached.
            view = inflater.inflate(R.layout.partner_list_item, null, true);

            viewHolder = new SalesHistoryViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.partner_list_item_name);
            viewHolder.codeView = (TextView) view.findViewById(R.id.partner_list_item_code);
            viewHolder.cityView = (TextView) view.findViewById(R.id.partner_list_item_city);
            viewHolder.balanceView = (TextView) view.findViewById(R.id.partner_list_item_balance);
            viewHolder.limitView = (TextView) view.findViewById(R.id.partner_list_item_limit);

            // Without this tag, a recycled row would yield a null holder, and the setText calls
            // below would throw.
            view.setTag(viewHolder);
        } else {
            viewHolder = (SalesHistoryViewHolder) view.getTag();
        }

        // The cast assumes the list holds only Payment objects.
        Payment payment = (Payment) items.get(position);
        // documentNumber and customerName are set as they are, without nullToEmpty. codeView shows
        // the amount as money and cityView the customer name.
        viewHolder.nameView.setText(payment.documentNumber);
        viewHolder.codeView.setText(AppUtils.formatMoney(payment.amount));
        viewHolder.cityView.setText(payment.customerName);

        // balanceView shows the issue date, and limitView shows the sale date.
        viewHolder.balanceView.setText(AppUtils.formatDate(payment.issueDate));
        viewHolder.limitView.setText(AppUtils.formatDate(payment.saleDate));
        // The filled view is handed back, so the list view can show it and later recycle it.
        return view;
    }

    /**
     * Holds the five text views of one row. The names come from the layout ids, not from the data
     * shown.
     */
    static class SalesHistoryViewHolder {
        public TextView nameView;
        public TextView codeView;
        public TextView cityView;
        public TextView balanceView;
        public TextView limitView;
    }
}
