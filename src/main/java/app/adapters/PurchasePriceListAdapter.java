/*
 * Binds PurchasePrice records to simple_list_item rows with two text views. A row is inflated only
 * when none is offered for reuse, and its views are cached in a PurchasePriceViewHolder stored in
 * the tag. Each getView call writes the supplier name and gross cost for that position.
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
import app.sales.model.PurchasePrice;

import java.util.List;

/**
 * Shows PurchasePrice rows as supplier name and gross cost.
 */
public class PurchasePriceListAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * The same list passed to the superclass, read directly by getItem and getView.
     */
    private List items;

    public PurchasePriceListAdapter(Activity activity, List items) {
        super(activity, R.layout.simple_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public PurchasePrice getItem(int position) {
        return (PurchasePrice) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PurchasePriceViewHolder viewHolder;
        // Inflation and lookups happen only for a new row; a recycled row already carries its
        // holder in the tag.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null root the layout is returned unattached, and its root layout params are
            // not applied.
            view = inflater.inflate(R.layout.simple_list_item, null, true);

            viewHolder = new PurchasePriceViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.simple_list_item_title);
            viewHolder.valueView = (TextView) view.findViewById(R.id.simple_list_item_value);

            view.setTag(viewHolder);
        } else {
            viewHolder = (PurchasePriceViewHolder) view.getTag();
        }

        // The cast assumes the list holds only PurchasePrice objects. Any other element throws
        // ClassCastException here or in getItem.
        PurchasePrice purchasePrice = (PurchasePrice) items.get(position);
        // A null supplier name shows as empty text.
        viewHolder.titleView.setText(AppUtils.nullToEmpty(purchasePrice.supplierName));
        // Both views are overwritten on every call, so nothing from a recycled row's previous
        // record remains.
        viewHolder.valueView.setText(AppUtils.formatMoney(purchasePrice.grossCost));
        return view;
    }

    /**
     * Caches the two text views of one row.
     */
    static class PurchasePriceViewHolder {

        public TextView titleView;
        public TextView valueView;
    }
}
