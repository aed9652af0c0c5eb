/*
 * Android screen that shows one stored order from the local database and lets the user edit,
 * approve or send it. The screen reads the order id from the intent in onCreate, and loadOrder
 * fills the customer, header and item views on every resume. It also picks what the main action
 * button does from approvedDate and sentDate. Sending asks OrderManager for XML, posts it through
 * the Volley queue owned by this screen, and handleSendResult parses the JSON reply. On success it
 * stores the sent date and closes; on a blocked warehouse it offers to send without reservation.
 */
package pl.quarotra.ihm.ui;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.adapters.SummaryListAdapter;
import app.main.ui.BarcodeActivity;
import network.ApiUrls;
import network.ErrorReporter;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.OrderManager;
import app.core.ServerConfig;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;
import app.sales.model.Customer;
import app.sales.model.DocumentItemList;
import app.sales.model.Invoice;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pl.quarotra.ihm.R;

public class ActivityZamowienie extends BarcodeActivity
{

    /**
     * Stays 0 when the intent has no ID_ZAMOWIENIA extra. loadOrder then asks the database for
     * document 0 and closes the screen if nothing comes back.
     */
    private int orderId = 0;

    /** Repozytorium danych z bazy */
    private TuraDatabase repository;

    /** Zamówienie */
    private Invoice order;

    /** Kontrahent (klient/dostawca) zamowienia */
    private Customer customer;

    /** Adapter listy elementow zamowienia */
    private SummaryListAdapter itemsAdapter;

    /** Lista elementow (pozycji magazynowych) zamowienia */
    private ListView itemsList;

    /**
     * Built once in initViews and shown by sendOrder. Every reply path (handleSendResult,
     * showErrorMessage, the catch in sendOrder) must dismiss it, because it cannot be cancelled by
     * the user.
     */
    private ProgressDialog progressDialog;

    /** Requests queue for API requests */
    RequestQueue requestQueue;

    /**
     * Read in startSending to decide whether to ask about reserving stock before sending.
     */
    AppPreferences reservationSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up views by id and
        // would get null otherwise.
        setContentView(R.layout.activity_zamowienie);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            orderId = extras.getInt("ID_ZAMOWIENIA", 0);
        }
        // itemsList and progressDialog must exist before onResume runs loadOrder and requestFocus,
        // so initViews runs here rather than later.
        initViews();

        reservationSettings = new AppPreferences(this);

        // Initialize a new RequestQueue instance
        requestQueue = Volley.newRequestQueue(this);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the queue's dispatchers so no further queued request is processed after the screen
        // is destroyed.
        requestQueue.stop();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on each resume means that returning from ActivityZamowienieEdit shows the
        // changed data. It also recomputes which buttons are visible.
        loadOrder();
        itemsList.requestFocus();
    }
    private void initViews()
    {
        // Back button
        ImageView buttonBack = (ImageView) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this::onBackClicked);
        // Lista elementow (pozycji magazynowych)
        itemsList = findViewById(R.id.items_list);

        // Configured as non-cancellable with no outside-touch dismissal, so the user waits for the
        // send to finish.
        progressDialog = new ProgressDialog(ActivityZamowienie.this, R.style.Theme_MaterialComponents_Dialog);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ServerConfig.queryInProgressMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }
    /**
     * Ustawienie UI - fragment wyswietlajacy dane zamowienia
     */
    private void loadOrder()
    {
        // Any failure in the three reads below shows an alert and leaves the views unchanged.
        repository = DatabaseAdapter.getInstance();
        DocumentItemList items = null;
        try {
            order = repository.getDocument(orderId);
            // finish() does not stop this method, so the return is needed; without it the code
            // below would read fields of a null order.
            if (order != null) {
                customer = repository.getContractor(order.customerId);
                items = repository.getDocumentItems(orderId);
            } else {finish(); return;} // nie ladujemy zamowienia - zamykamy ActivityZamowienie
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
            return;
        }

        // UI
        // Customer
        if (customer != null)
        {
            TextView v = (TextView) findViewById(R.id.customer_name);
            if (v != null) {
                v.setText(AppUtils.nullToEmpty(customer.name));
            }
            v = (TextView) findViewById(R.id.customer_address);
            if (v != null) {
                v.setText(AppUtils.nullToEmpty(customer.address));
            }
            v = (TextView) findViewById(R.id.customer_nip);
            if (v != null) {
                v.setText("NIP: " + AppUtils.nullToEmpty(customer.nip));
            }
        }

        // dane zamowienia
        TextView v = (TextView) findViewById(R.id.order_name);
        // Each view is null-checked, so a layout that lacks a field simply skips it.
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(order.title));
        }
        v = (TextView) findViewById(R.id.order_date);
        if (v != null) {
            v.setText(AppUtils.formatDate(order.issueDate));
        }
        v = (TextView) findViewById(R.id.order_approvedDate);
        if (v != null) {
            v.setText(AppUtils.formatDate(order.approvedDate));
        }
        v = (TextView) findViewById(R.id.order_reference);
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(order.reference));
        }
        v = (TextView) findViewById(R.id.order_total);
        if (v != null) {
            v.setText(AppUtils.formatMoney(order.netValue));
        }
        v = (TextView) findViewById(R.id.order_externalName);
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(order.externalName));
        }
        v = (TextView) findViewById(R.id.order_sentDate);
        if (v != null) {
            v.setText(AppUtils.formatDate(order.sentDate));
        }
        v = (TextView) findViewById(R.id.order_comment);
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(order.comment));
        }

        // Lista pozycji zamowienia
        itemsAdapter = new SummaryListAdapter(this, items);
        itemsList.setAdapter(itemsAdapter);

        // akcje
        // Edit
        Button editButton = findViewById(R.id.button_action_edit);
        if (editButton != null) {
            editButton.setOnClickListener(this::onEditClicked);
            // Editing is hidden once the order is approved or sent. Both checks only hide the
            // button, so it stays visible only when both dates are null.
            if (order.approvedDate != null) {
                editButton.setVisibility(View.GONE);
            }
            if (order.sentDate != null) {
                editButton.setVisibility(View.GONE);
            }
        }
        // Zatwierdz / Wyslij
        MaterialButton saveButton = findViewById(R.id.button_action_save);
        if (saveButton != null) {
            // Three states drive the button. With no approvedDate it approves. Once approved but
            // with no sentDate it sends. When both dates are set, the whole send area is hidden.
            if (order.approvedDate == null) {
                saveButton.setIconResource(R.drawable.check);
                saveButton.setText("ZATWIERDŹ");
                saveButton.setOnClickListener(this::onConfirmClicked);
            } else if (order.sentDate == null) {
                saveButton.setIconResource(R.drawable.file_send);
                saveButton.setText("WYŚLIJ");
                saveButton.setOnClickListener(this::onSendClicked);
            } else {
                findViewById(R.id.order_sendButtons).setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
            }
        }
        // Close
        MaterialButton closeButton = findViewById(R.id.button_action_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }
    }
    private void onEditClicked(View v) {
        openEditOrder();
    }
    private void onConfirmClicked(View v) {
        showConfirmDialog();
    }
    private void onSendClicked(View v) {
        startSending();
    }
    private void onCloseClicked(View v)
    {
        closeActivity();
    }
    private void onBackClicked(View v) {
        onBackPressed();
    }
    private void onConfirmAccepted(Dialog dialog, View view)
    {
        // The dialog is closed first, because approveOrder finishes the activity.
        dialog.dismiss();
        // approveOrder confirms the document and closes the screen.
        approveOrder();
    }
    private static void dismissConfirmDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }
    /**
     * Hide keyboard and exit from ActivityZamowienie
     */
    private void closeActivity()
    {
        super.hideKeyboard();
        finish();
    }
    /**
     * Ask the user to confirm the order
     */
    private void showConfirmDialog()
    {
        OrderManager orderHelper = new OrderManager();
        // Returns without showing anything when canApprove is false; openEditOrder and
        // startSending guard the same way with canEdit and canSend.
        if(!orderHelper.canApprove(this, order.invoiceId)) return;

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        View.OnClickListener yesClick = (view) -> onConfirmAccepted(dialog, view);
        View.OnClickListener noClick = (view) -> dismissConfirmDialog(dialog, view);
        TextView title = dialog.findViewById(R.id.dialog_message);
        title.setText("Czy chcesz zatwierdzić zamówienie?");
        ((Button) dialog.findViewById(R.id.button_yes)).setOnClickListener(yesClick);
        ((Button) dialog.findViewById(R.id.button_no)).setOnClickListener(noClick);

        AppUtils.showDialogFullWidth(this, dialog);
    }
    private void approveOrder()
    {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            // The order held in the field is confirmed with a zero BigDecimal and false; the
            // meaning of these arguments is defined by confirmDocument.
            db.confirmDocument(order, new BigDecimal(BigInteger.ZERO), false);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
        // Runs even when confirmDocument threw, so the error alert appears while the screen is
        // finishing.
        closeActivity();
    }
    private void openEditOrder()
    {
        OrderManager orderHelper = new OrderManager();
        if(!orderHelper.canEdit(this, order.invoiceId)) return;

        Intent actionIntent = new Intent(this, ActivityZamowienieEdit.class);
        actionIntent.putExtra("ID_ZAMOWIENIA", orderId);
        startActivity(actionIntent);
    }
    /**
     * Start order submission procedure
     */
    private void startSending()
    {
        OrderManager orderHelper = new OrderManager();
        if(!orderHelper.canSend(this, order.invoiceId)) return;

        // A mode of "Pytaj" asks the user. Otherwise stock is reserved only for "Tak"; for
        // example, "tak" reserves because the match ignores case, while "Nie" or any other value
        // sends without reservation.
        String questionMode = reservationSettings.getQuestionMode();
        if(questionMode.equalsIgnoreCase("Pytaj"))
        {
            Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.custom_dialog);
            View.OnClickListener yesClick = (view) -> onReserveAndSendClicked(dialog, view);
            View.OnClickListener noClick = (view) -> onSendWithoutReservationClicked(dialog, view);
            TextView title = dialog.findViewById(R.id.dialog_message);
            title.setText("Czy chcesz zarezerwować towary w magazynie?");
            ((Button) dialog.findViewById(R.id.button_yes)).setOnClickListener(yesClick);
            ((Button) dialog.findViewById(R.id.button_no)).setOnClickListener(noClick);

            AppUtils.showDialogFullWidth(this, dialog);
        }
        else
        {
            sendOrder(order, questionMode.equalsIgnoreCase("Tak"));
        }
    }
    private void onReserveAndSendClicked(Dialog dialog, View view)
    {
        // Both answers to the reservation question lead to the same send confirmation. Only the
        // reserve flag differs, so the user must confirm twice before anything is posted.
        showSendConfirmDialog(order, true);
        dialog.dismiss();
    }
    private void onSendWithoutReservationClicked(Dialog dialog, View view)
    {
        showSendConfirmDialog(order, false);
        dialog.dismiss();
    }
    private void showSendConfirmDialog(Invoice order, boolean reserve)
    {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        View.OnClickListener yesClick = (view) -> sendOrderAndDismiss(order, reserve, dialog, view);
        View.OnClickListener noClick = (view) -> dismissSendDialog(dialog, view);
        TextView title = dialog.findViewById(R.id.dialog_message);
        title.setText("Czy chcesz wysłać zamówienie?");
        ((Button) dialog.findViewById(R.id.button_yes)).setOnClickListener(yesClick);
        ((Button) dialog.findViewById(R.id.button_no)).setOnClickListener(noClick);

        AppUtils.showDialogFullWidth(this, dialog);
    }
    private void sendOrderAndDismiss(Invoice order, boolean reserve, Dialog dialog, View view)
    {
        // sendOrder shows the progress dialog before this confirmation dialog is dismissed.
        sendOrder(order, reserve);
        dialog.dismiss();
    }
    private static void dismissSendDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }
    private void showSendWithoutReservationDialog(Invoice order)
    {
        // Shown only from handleSendResult when the server reports a blocked warehouse. Its yes
        // button always resends with reserve set to false.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        View.OnClickListener yesClick = (view) -> sendWithoutReservationAndDismiss(order, dialog, view);
        View.OnClickListener noClick = (view) -> dismissWithoutReservationDialog(dialog, view);
        TextView title = dialog.findViewById(R.id.dialog_message);
        title.setText("Aktualnie nie ma możliwości rezerwacji towaru w magazynie. Czy chcesz wysłać zamówienie bez rezerwacji?");
        ((Button) dialog.findViewById(R.id.button_yes)).setOnClickListener(yesClick);
        ((Button) dialog.findViewById(R.id.button_no)).setOnClickListener(noClick);

        AppUtils.showDialogFullWidth(this, dialog);
    }
    private void sendWithoutReservationAndDismiss(Invoice order, Dialog dialog, View view)
    {
        sendOrder(order, false);
        dialog.dismiss();
    }
    private static void dismissWithoutReservationDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }
    private void sendOrder(Invoice order, boolean reserve)
    {
        // The dialog cannot be cancelled (see initViews), so it stays until handleSendResult,
        // showErrorMessage or the catch below dismisses it.
        progressDialog.show();

        OrderManager orderService = new OrderManager();
        // The order is loaded into OrderManager by invoiceId before toXml, because toXml builds
        // the XML from that loaded state.
        orderService.loadOrder(this, order.invoiceId);
        try
        {
            // Built outside the request so a failure here reaches the catch below. That catch
            // closes the progress dialog, since no request is queued.
            String xml = orderService.toXml(reserve);

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    ApiUrls.orderUrl(),
                    response -> handleSendResult(response),
                    this::showRequestError)
            {
                @Override
                public Map getParams()
                {
                    // The whole XML document travels as the single form field "parametry" of the
                    // POST body.
                    Map params = new HashMap();
                    // the POST parameters:
                    params.put("parametry", xml);
                    return params;
                }
            };
            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
        }
        catch (Exception e)
        {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }
    private void showRequestError(VolleyError volleyError)
    {
        // A Volley error can carry no message. showErrorMessage then shows the generic query
        // error, because TextUtils.isEmpty treats null as empty.
        showErrorMessage(volleyError.getMessage());
    }
    /**
     * Handle the server response; on success set order as SENT.
     * @param response server response (JSON)
     */
    private void handleSendResult(String response)
    {
        // Hide progress dialog
        progressDialog.dismiss();

        // not 0, so an unreadable response is not taken as success
        int result = -1;
        // Starting with an empty message keeps the contains checks below valid when parsing fails
        // before msg is read.
        String msg = "";
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.getInt("result");
            msg = jsonObject.getString("msg");
            // The value is not used, but getString throws when "data" is missing. An alert then
            // appears, while result and msg keep the values already read, so a reply of result 0
            // without data still counts as success.
            jsonObject.getString("data");
        }
        catch (Exception e)
        {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
        // Success re-reads the order by orderId and stamps today's sent date. On the next load the
        // send button is then hidden.
        if (result == 0) {
            TuraDatabase db = DatabaseAdapter.getInstance();
            try {
                Invoice order = db.getDocument(orderId);
                db.changeDocumentSentDate(order, AppUtils.currentDate());
                closeActivity();
            } catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else if(msg.contains("Magazyn:") && msg.contains("jest zablokowany.")) {
            // Magazyn jest zablokowany - pytamy o wyslanie zamowienia bez rezerwacji
            showSendWithoutReservationDialog(order);
        } else {
            showErrorMessage(msg);
        }

    }
    /**
     * Report the error message, or show a generic error when the message is empty
     * @param errorMessage error message
     */
    private void showErrorMessage(String errorMessage)
    {
        // Dismissing again is harmless when handleSendResult already did it. Here it covers the
        // path from showRequestError, where nothing else closes the dialog.
        progressDialog.dismiss();
        if(!TextUtils.isEmpty(errorMessage))
        {
            try
            {
                // A non-empty message goes to ErrorReporter together with the local class name,
                // and no alert is shown here. Only a failure of the report itself produces an
                // alert.
                ErrorReporter.report(this, getLocalClassName(), errorMessage);
            }
            catch (Exception e)
            {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        }
        else
        {
            // Used for an empty or null message, so the user always sees some error text.
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
        }
    }
}
