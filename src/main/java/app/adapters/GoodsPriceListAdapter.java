/*
 * Binds a list of GoodsPrice objects to note_list_item rows for a list view. getView inflates a
 * row only when none is offered for reuse, caches its five child views in a PriceViewHolder stored
 * as the view's tag, and on every call writes barcode, net, gross and minimum price from the
 * record at that position. getItem and getView read the stored list directly instead of going
 * through the superclass.
 */
package app.adapters;

import pl.quarotra.ihm.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppUtils;
import app.sales.model.GoodsPrice;

import java.util.List;

/**
 * Shows GoodsPrice rows. The minimum-price block is visible only when a minimum price exists.
 */
public class GoodsPriceListAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * Raw list, also handed to the superclass constructor. Every element is cast to GoodsPrice
     * when it is read.
     */
    private List items;

    public GoodsPriceListAdapter(Activity activity, List items) {
        super(activity, R.layout.note_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public GoodsPrice getItem(int position) {
        // Narrows the return type. The position is passed straight to the list, with no range
        // check here.
        return (GoodsPrice) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PriceViewHolder viewHolder;
        // A null view means the list view has no row to recycle, so only then is a row inflated
        // and its holder built. Otherwise the holder saved in the tag is reused.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null root the inflated layout itself is returned, and the attach flag has no
            // effect.
            view = inflater.inflate(R.layout.note_list_item, null, true);

            viewHolder = new PriceViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.note_list_item_title);
            viewHolder.subtitleView = (TextView) view.findViewById(R.id.note_list_item_subtitle);
            viewHolder.detailView = (TextView) view.findViewById(R.id.note_list_item_detail);
            viewHolder.minPriceView = (TextView) view.findViewById(R.id.note_list_item_note);
            viewHolder.containerLayout = (LinearLayout) view.findViewById(R.id.note_list_item_layout);

            view.setTag(viewHolder);
        } else {
            viewHolder = (PriceViewHolder) view.getTag();
        }

        // The cast assumes the list holds only GoodsPrice objects.
        GoodsPrice record = (GoodsPrice) items.get(position);
        // The title shows the barcode, the subtitle the net price and the detail the gross price,
        // all rewritten on every call.
        viewHolder.titleView.setText(AppUtils.nullToEmpty(record.barcode));
        viewHolder.subtitleView.setText(AppUtils.formatMoney(record.netPrice));

        viewHolder.detailView.setText(AppUtils.formatMoney(record.grossPrice));
        // The text is set even when minPrice is null. In that case the container below is hidden,
        // so the text is not seen.
        viewHolder.minPriceView.setText(AppUtils.formatMoney(record.minPrice));

        // Both branches set visibility, so a row recycled from an item with a minimum price does
        // not leave the block showing for one without it.
        if (record.minPrice == null) {
            viewHolder.containerLayout.setVisibility(View.GONE);
        } else {
            viewHolder.containerLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Holds the looked-up child views of one row, so a recycled row skips findViewById.
     */
    static class PriceViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView detailView;
        public TextView minPriceView;
        public LinearLayout containerLayout;
    }
}
