/*
 * Shows a dialog without a title, listing one contractor's unsettled invoices, with a close
 * button. onCreate fixes the order: window feature, content view, preferences, view setup, then
 * loading. loadList reads the invoices through the database instance from DatabaseAdapter and sets
 * a ReminderListAdapter on the list view. Any exception is reported as a message instead of
 * propagating.
 */
package app.main.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import app.adapters.ReminderListAdapter;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.database.TuraDatabase;
import app.database.DatabaseAdapter;

import app.sales.model.InvoiceList;

import pl.quarotra.ihm.R;

/**
 * Dialog listing the unsettled invoices of one contractor, loaded from the database when the
 * dialog is created.
 */
public class UnsettledInvoicesDialog extends Dialog
{
  private final Activity activity;
  /**
   * Passed to the database query; it stays fixed for the dialog's lifetime.
   */
  private final int contractorId;
  private ListView listView;
  /**
   * Created in onCreate, so it is null before that.
   */
  private AppPreferences settings;

  public UnsettledInvoicesDialog(Activity activity, int contractorId)
  {
    super(activity);
    this.activity = activity;
    this.contractorId = contractorId;
  }

  private void close()
  {
    dismiss();
  }

  private void setupViews()
  {
    listView = findViewById(R.id.dialogListViewSzczegolyTury);
    Button button = findViewById(R.id.cmdCloseTripListDialog);
    // Layouts without the close button skip both the styling and the listener.
    if (button != null) {
      // The plan type match ignores case. Other plan types keep the layout's own button
      // background.
      if (settings.getPlanType().equalsIgnoreCase("Podstawowy")) {
        button.setBackground(activity.getResources().getDrawable(R.drawable.button_basic_background));
      }
      // A click only dismisses the dialog; nothing is passed back to the activity.
      button.setOnClickListener((view) -> onButtonClick(view));
    }
  }

  private void onButtonClick(View view)
  {
    close();
  }

  private void loadList()
  {
    // The database instance comes from DatabaseAdapter rather than being opened here.
    TuraDatabase dbHelper = DatabaseAdapter.getInstance();
    try {
      InvoiceList faktury = dbHelper.listUnsettledInvoices(contractorId);
      // The adapter receives the whole InvoiceList as the query returns it.
      ReminderListAdapter invoiceAdapter = new ReminderListAdapter(activity, faktury);
      listView.setAdapter(invoiceAdapter);
    } catch (Exception e) {
      // Load failures are shown as a message and the list stays empty.
      AppUtils.showMessage(activity, e.getMessage());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This must run before setContentView, because Android rejects window features requested after
    // the content is set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_trip_list);

    // Created before setupViews, which reads the plan type from it.
    settings = new AppPreferences(activity);

    // Assigns listView, which loadList needs.
    setupViews();

    // Runs synchronously inside onCreate, so the query finishes before onCreate returns.
    loadList();
  }
}
