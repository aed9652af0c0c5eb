/*
 * Shows a list of Customer objects as rows of the colored_list_item layout, with the customer's
 * name and details and a background colour chosen by whether any invoice is unsettled. getView
 * inflates a row only when the list view passes no recycled one, and caches its two text views in
 * a LabelViewHolder kept in the view tag; later calls read the holder back and just rebind. The
 * constructor's list is kept and read directly, so every element must be a Customer or the casts
 * throw ClassCastException.
 */
package app.adapters;

import pl.quarotra.ihm.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.sales.model.Customer;

import java.util.List;

public class ColoredListAdapter extends ArrayAdapter {

    private final Activity activity;
    /**
     * The same list handed to the superclass; getItem and getView index it directly.
     */
    private final List items;

    public ColoredListAdapter(Activity activity, List items) {
        super(activity, R.layout.colored_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Customer getItem(int position) {
        return (Customer) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LabelViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.colored_list_item, null, true);

            viewHolder = new LabelViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.colored_list_item_title);
            viewHolder.valueView = (TextView) view.findViewById(R.id.colored_list_item_value);
            view.setTag(viewHolder);
        } else {
            viewHolder = (LabelViewHolder) view.getTag();
        }

        Customer customer = (Customer) items.get(position);
        viewHolder.titleView.setText(customer.name);
        viewHolder.valueView.setText(customer.details);

        // Any unsettled invoice gives the not-ok background, and none gives the ok one. Both
        // branches set a colour, so a recycled row never keeps the previous customer's background.
        if (customer.unsettledInvoiceCount > 0) {
            view.setBackgroundColor(view.getResources().getColor(R.color.date_not_ok_background));
        } else {
            view.setBackgroundColor(view.getResources().getColor(R.color.date_ok_background));
        }

        return view;
    }

    static class LabelViewHolder {

        public TextView titleView;
        public TextView valueView;
    }
}
