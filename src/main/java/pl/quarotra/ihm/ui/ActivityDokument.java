/*
 * Shows one document from the tour database, chosen by the ID_DOKUMENTU intent extra, with its
 * contractor, dates, totals and item list. It offers edit, delete or send depending on whether
 * approvedDate and sentDate are set, and reloads the data in each onResume. Delete and edit are
 * gated by OrderManager before acting, and delete and send both pass through a confirm dialog.
 * Sending builds import XML from the database and posts it with Volley to ApiUrls.importUrl. The
 * JSON reply's result, msg and data fields decide whether documents are marked sent and the screen
 * closes.
 */
package pl.quarotra.ihm.ui;


import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.adapters.NumberedListAdapter;
import app.core.AppUtils;
import app.core.OrderManager;
import app.core.ServerConfig;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;
import app.main.ui.BarcodeActivity;
import app.sales.model.Customer;
import app.sales.model.DocumentItemList;
import app.sales.model.Invoice;

import pl.quarotra.ihm.R;

import network.ApiUrls;
import network.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityDokument extends BarcodeActivity {

    /**
     * Stays 0 when the intent carries no ID_DOKUMENTU extra.
     */
    private int documentId = 0;

    private Invoice document;
    private Customer contractor;
    private ListView itemsList;
    /**
     * Created in onCreate and stopped in onDestroy; it carries the send request.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dokument);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            documentId = extras.getInt("ID_DOKUMENTU", 0);
        }
        requestQueue = Volley.newRequestQueue(this);

        initViews();
    }

    private void initViews() {
        ImageView closeBtn = (ImageView) findViewById(R.id.close_button);
        // The close icon and the back button both lead to closeActivity, which hides the keyboard
        // before finishing.
        closeBtn.setOnClickListener(view -> onCloseClicked(view));


        itemsList = (ListView) findViewById(R.id.items_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made in the editor when the user returns.
        loadDocument();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    private void loadDocument() {

        TuraDatabase db = DatabaseAdapter.getInstance();
        DocumentItemList items = null;
        try {
            document = db.getDocument(documentId);
            // A missing document closes the screen before any view is filled.
            if (document == null) {
                finish();
                return;
            }
            contractor = db.getContractor(document.customerId);
            items = db.getDocumentItems(documentId);
        } catch (Exception e) {
            // On a database error the alert is shown and no view is filled, so the screen keeps
            // whatever the layout or an earlier load put there.
            AppUtils.showErrorAlert(this, e.getMessage());
            return;
        }

        // A null contractor leaves its three fields untouched. Each view lookup is null-checked,
        // so a layout without that field still loads.
        if (contractor != null) {
            TextView textContName = findViewById(R.id.text_cont_name);
            if (textContName != null) {
                textContName.setText(AppUtils.nullToEmpty(contractor.name));
            }

            TextView textContAddr = findViewById(R.id.text_cont_addr);
            if (textContAddr != null) {
                textContAddr.setText(AppUtils.nullToEmpty(contractor.address));
            }

            TextView textContNip = findViewById(R.id.text_cont_nip);
            if (textContNip != null) {
                textContNip.setText("NIP: " + AppUtils.nullToEmpty(contractor.nip));
            }
        }

        TextView textInvoiceType = findViewById(R.id.text_invoice_type);
        if (textInvoiceType != null) {
            textInvoiceType.setText(AppUtils.nullToEmpty(document.documentTypeCode));
        }

        TextView textIssueDate = findViewById(R.id.text_issue_date);
        if (textIssueDate != null) {
            textIssueDate.setText(AppUtils.formatDate(document.issueDate));
        }

        TextView textOptDate = findViewById(R.id.text_opt_date);
        if (textOptDate != null) {
            textOptDate.setText(AppUtils.formatDate(document.approvedDate));
        }

        TextView textNumber = findViewById(R.id.text_number);
        if (textNumber != null) {
            textNumber.setText(AppUtils.nullToEmpty(document.title));
        }

        TextView textNetValue = findViewById(R.id.text_net_value);
        if (textNetValue != null) {
            textNetValue.setText(AppUtils.formatMoney(document.netValue));
        }

        TextView textPaid = findViewById(R.id.text_paid);
        if (textPaid != null) {
            textPaid.setText(AppUtils.formatMoney(document.paidValue));
        }

        TextView textPaymentDays = findViewById(R.id.text_payment_days);
        if (textPaymentDays != null) {
            textPaymentDays.setText(AppUtils.intToString(document.paymentDays));
        }

        TextView textExportDate = findViewById(R.id.text_export_date);
        if (textExportDate != null) {
            textExportDate.setText(AppUtils.formatDate(document.sentDate));
        }

        TextView editComment = findViewById(R.id.edit_comment);
        if (editComment != null) {
            editComment.setText(AppUtils.nullToEmpty(document.comment));
        }

        // The adapter is rebuilt on every load, so the list reflects the current items.
        NumberedListAdapter adapter = new NumberedListAdapter(this, items);
        itemsList.setAdapter(adapter);

        Button editButton = findViewById(R.id.edit_button);
        if (editButton != null) {
            // setOnClickListener replaces any earlier listener, so reloading on resume does not
            // stack handlers.
            editButton.setOnClickListener(v -> onEditClicked(v));

            // Editing is possible only while both approvedDate and sentDate are unset.
            if (document.approvedDate != null)
                editButton.setVisibility(View.GONE);

            if (document.sentDate != null)
                editButton.setVisibility(View.GONE);
        }

        // Three states. Without approvedDate the document can be deleted. With approvedDate but no
        // sentDate it can be sent. Once exported, the whole action toolbar is hidden.
        MaterialButton actButton = findViewById(R.id.action_button);
        if (actButton != null) {
            if (document.approvedDate == null) {
                actButton.setIconResource(R.drawable.baseline_25_delete);
                actButton.setText(R.string.delete);

                actButton.setOnClickListener(v -> onDeleteClicked(v));
            } else if (document.sentDate == null) {
                actButton.setIconResource(R.drawable.baseline_5_export_notes);
                actButton.setText(R.string.send);

                actButton.setOnClickListener(v -> onSendClicked(v));
            } else {
                View actBtnToolbar = findViewById(R.id.toolbar_actions);
                actBtnToolbar.setVisibility(View.GONE);
                actButton.setVisibility(View.GONE);
            }
        }

        View backButton = findViewById(R.id.back_btn);
        if (backButton != null) {
            backButton.setOnClickListener(v -> onBackClicked(v));
        }
    }

    private void onBackClicked(View v) {
        closeActivity();
    }

    private void onSendClicked(View v) {
        // Send asks only for confirmation, with no OrderManager check, unlike delete and edit.
        showSendConfirmDialog();
    }

    private void onDeleteClicked(View v) {
        showDeleteConfirmDialog();
    }

    private void onEditClicked(View v) {
        openEditor();
    }

    private void onCloseClicked(View v) {
        closeActivity();
    }

    /**
     * Calls confirmDocument with the document's net value and false. The screen closes afterwards
     * whether or not that call threw.
     */
    private void deleteDocument() {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            db.confirmDocument(document, document.netValue, false);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
        closeActivity();
    }

    private void showDeleteConfirmDialog() {

        OrderManager manager = new OrderManager();

        // When OrderManager.canApprove returns false, no dialog is shown.
        if (!manager.canApprove(this, document.invoiceId))
            return;

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_confirm);

        TextView txtText = (TextView) dialog.findViewById(R.id.text_confirm);
        txtText.setText(R.string.ask_delete);

        Button btnOk = (Button) dialog.findViewById(R.id.button_ok);
        // The dialog is passed to both handlers so each can dismiss it before acting.
        btnOk.setOnClickListener(view -> onDeleteConfirmed(dialog, view));

        Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(view -> onDeleteCancelled(dialog, view));

        AppUtils.showDialogFullWidth(this, dialog);
    }

    private void showSendConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_confirm);

        TextView txtText = (TextView) dialog.findViewById(R.id.text_confirm);
        txtText.setText("Czy chcesz wysłać dokument?");

        Button btnOk = (Button) dialog.findViewById(R.id.button_ok);
        btnOk.setOnClickListener(view -> onSendConfirmed(dialog, view));

        Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(view -> onSendCancelled(dialog, view));

        AppUtils.showDialogFullWidth(this, dialog);
    }

    private void closeActivity() {
        hideKeyboard();
        finish();
    }

    private void openEditor() {
        OrderManager manager = new OrderManager();

        // Uses the same gate pattern as delete, but with canEdit.
        if (!manager.canEdit(this, document.invoiceId))
            return;

        Intent intent = new Intent(this, ActivityDokumentEdit.class);
        // Passes the ID under the same key that onCreate reads.
        intent.putExtra("ID_DOKUMENTU", documentId);

        startActivity(intent);
    }

    private void sendDocument() {
        try {
            TuraDatabase db = DatabaseAdapter.getInstance();

            // The XML is built before the request, so a failure here reaches the catch below and
            // nothing is queued.
            final String params = db.buildImportXml(0);

            // Volley delivers the response and error callbacks on the main thread, so they can
            // show alerts directly.
            StringRequest request = new StringRequest(
                    Request.Method.POST,
                    ApiUrls.importUrl(),
                    response -> onSendResponse(db, response),
                    error -> showError(error)) {
                // Volley calls getParams when building the body, so the XML goes out as the form
                // field parametry.
                @Override
                public Map getParams() {
                    Map map = new HashMap();
                    map.put("parametry", params);
                    return map;
                }
            };

            // The request runs asynchronously: this method returns at once, and the outcome
            // arrives in onSendResponse or showError.
            requestQueue.add(request);

        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    private void showError(VolleyError error) {
        reportError(error.getMessage());
    }

    /**
     * A non-empty message is sent to ErrorReporter with this activity's class name, and an
     * exception from reporting is shown as an alert. A null or empty message shows the generic
     * ServerConfig.queryErrorMessage instead.
     */
    private void reportError(String message) {
        if (!TextUtils.isEmpty(message)) {
            try {
                ErrorReporter.report(this, this.getLocalClassName(), message);
            } catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else {
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
        }
    }

    /**
     * Invalid JSON, or a missing result, msg or data key, shows the exception message and leaves
     * the screen open.
     */
    private void onSendResponse(TuraDatabase db, String response) {
        int result;
        String msg;
        String data;
        try {
            JSONObject json = new JSONObject(response);
            result = json.getInt("result");
            msg = json.getString("msg");
            data = json.getString("data");
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
            return;
        }

        // Only result 0 with empty data counts as success. Example: {result:0, msg:"", data:""}
        // marks documents sent, shows the info alert and closes the screen. By contrast,
        // {result:0, data:"x"} shows x as an error and marks nothing.
        if (result == 0) {
            if (!TextUtils.isEmpty(data)) {
                AppUtils.showErrorAlert(this, data);
                return;
            }

            db.markDocumentsSent();
        } else {
            // Any other result is a failure: the server's msg is shown and the screen stays open.
            AppUtils.showErrorAlert(this, msg);
            return;
        }

        AppUtils.showInfoAlert(this, "Dokument został wysłany");
        // The activity finishes only after a successful send; every failure path returns earlier
        // and keeps it open.
        closeActivity();
    }

    private void onDeleteConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        deleteDocument();
    }

    /**
     * Static because it touches only the dialog, not the activity.
     */
    private static void onDeleteCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onSendConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        sendDocument();
    }

    private static void onSendCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
