/*
 * Shows UnsettledInvoice entries from an InvoiceList as rows of the reminder_list_item layout.
 * getView takes a recycled row's ReminderViewHolder from its tag, or inflates a row and caches its
 * views, then binds the owner, amounts and dates from the invoice. On every call it also reads the
 * plan type from the AppPreferences created in the constructor, and it shows a day count only when
 * the invoice's sequence is positive.
 */
package app.adapters;

import pl.quarotra.ihm.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.sales.model.UnsettledInvoice;
import app.sales.model.InvoiceList;

public class ReminderListAdapter extends ArrayAdapter {

    private final Activity activity;
    private final InvoiceList items;
    /**
     * Created once from the activity, but getPlanType is still read on each getView call, so a
     * stored change shows on rows bound afterwards.
     */
    private AppPreferences settings;

    public ReminderListAdapter(Activity activity, InvoiceList items) {
        super(activity, R.layout.reminder_list_item, items);
        settings = new AppPreferences(activity);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public UnsettledInvoice getItem(int position) {
        return (UnsettledInvoice) items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ReminderViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.reminder_list_item, null, true);

            viewHolder = new ReminderViewHolder();
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.reminder_list_item_checkbox);
            viewHolder.titleView = (TextView) view.findViewById(R.id.reminder_list_item_title);
            viewHolder.ownerView = (TextView) view.findViewById(R.id.reminder_list_item_owner);
            viewHolder.dateView = (TextView) view.findViewById(R.id.reminder_list_item_date);
            viewHolder.amountView = (TextView) view.findViewById(R.id.reminder_list_item_amount);
            viewHolder.balanceView = (TextView) view.findViewById(R.id.reminder_list_item_balance);
            viewHolder.daysLeftView = (TextView) view.findViewById(R.id.reminder_list_item_days_left);
            viewHolder.warningIcon = (ImageView) view.findViewById(R.id.reminder_list_item_icon);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ReminderViewHolder) view.getTag();
        }

        UnsettledInvoice invoice = (UnsettledInvoice) items.get(position);
        viewHolder.titleView.setText(AppUtils.nullToEmpty(invoice.ownerName));
        viewHolder.ownerView.setText(AppUtils.formatMoney(invoice.totalValue));
        viewHolder.dateView.setText(AppUtils.formatMoney(invoice.paidAmount));
        viewHolder.amountView.setText(AppUtils.formatDate(invoice.saleDate));
        // The due date is built from the already formatted sale-date string plus paymentDays, so
        // addDaysToDate works on formatDate's text output.
        viewHolder.balanceView.setText(AppUtils.addDaysToDate(AppUtils.formatDate(invoice.saleDate), invoice.paymentDays));

        // Matched case-insensitively against the same value getPlanType returns when nothing is
        // stored, so with no plan type saved the icon is hidden.
        if (settings.getPlanType().equalsIgnoreCase("Podstawowy")) {
            viewHolder.warningIcon.setVisibility(View.GONE);
        }

        // A zero or negative sequence hides the day count. Positive values show it, with one
        // suffix for exactly 1 and another for every other value, so 3 becomes intToString(3)
        // followed by " dni". Both branches set visibility, so recycled rows are reset.
        if (invoice.sequence < 1) {
            viewHolder.daysLeftView.setVisibility(View.GONE);
        } else {
            viewHolder.daysLeftView.setVisibility(View.VISIBLE);

            String text = AppUtils.intToString(invoice.sequence);
            if (invoice.sequence == 1) {
                text = text + " dzie\u0144";
            } else {
                text = text + " dni";
            }
            viewHolder.daysLeftView.setText(text);
        }

        return view;
    }

    static class ReminderViewHolder {

        public CheckBox checkBox;
        public TextView titleView;
        public TextView ownerView;
        public TextView dateView;
        public TextView amountView;
        public TextView balanceView;
        public TextView daysLeftView;
        public ImageView warningIcon;
    }
}
