/*
 * Lists locally stored non-order documents with a live text filter, a row count and a net-value
 * total, and offers open, edit, delete, send and approve actions on them. LoadDocuments is the
 * single refresh path: onResume, the search watcher, deletes, approvals and most send replies call
 * it, and each call builds a new adapter, so list positions refer to the latest query.
 * Context-menu actions first ask OrderManager whether the action is allowed for the row's id, then
 * confirm with a yes/no dialog. Sending posts XML built by the database to the import URL through
 * a Volley queue that lives from onCreate to onDestroy, and the JSON reply decides whether
 * documents are marked sent.
 */
package pl.quarotra.ihm.ui;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.adapters.DocumentListAdapter;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.OrderManager;
import app.core.ServerConfig;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;
import app.main.ui.BarcodeActivity;
import network.ApiUrls;
import network.ErrorReporter;
import app.sales.model.Invoice;

import pl.quarotra.ihm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityDokumenty extends BarcodeActivity {

    private EditText searchInput;
    private ListView listView;
    private TextView countView;
    private TextView totalView;

    /**
     * Replaced on each LoadDocuments; the open, edit, delete, send and approve handlers read the
     * entry at a list position from it, so a position is only meaningful against the latest load.
     */
    private DocumentListAdapter adapter;
    /**
     * Search text passed to queryNonOrderDocuments; starts empty in InitViews and is replaced by
     * the whole field text on every edit.
     */
    private String filter;
    AppPreferences settings;
    /**
     * Volley queue for the send request; created in onCreate and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dokumenty);
        // InitViews must run before LoadDocuments touches listView, countView and totalView.
        InitViews();
        // settings must exist before onResume, where LoadDocuments reads the hide-sent option.
        settings = new AppPreferences(this);
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while this screen was in the background,
        // for example on the edit screen it launches.
        LoadDocuments();
        listView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads so no further requests are processed once the
        // screen is gone.
        requestQueue.stop();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        OpenDocument(position);
    }

    private void onNewClicked(View view) {
        OpenNewDocument();
    }

    private void InitViews() {
        filter = "";
        ImageView backButton = findViewById(R.id.imageview_back);
        backButton.setOnClickListener(this::onBackClicked);
        searchInput = findViewById(R.id.edittext_filter);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener(this::onItemClicked);
        // A long press on a row now raises onCreateContextMenu, and the row position travels in
        // the menu info read by onContextItemSelected.
        registerForContextMenu(listView);
        countView = findViewById(R.id.textview_count);
        totalView = findViewById(R.id.textview_total);
        MaterialButton newButton = findViewById(R.id.button_add);
        newButton.setOnClickListener(this::onNewClicked);
    }

    /**
     * Queries with the current filter, optionally drops sent documents, then rebinds the list and
     * recomputes count and total; any exception inside, from the query or from summing, is shown
     * as an alert instead of ending the screen.
     */
    private void LoadDocuments() {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            List<Invoice> docs = db.queryNonOrderDocuments(filter);
            // With sent documents hidden only documents with no sentDate are listed, and the count and total
            // cover just those.
            if (settings.isSentDocumentsHidden()) {
                ArrayList<Invoice> unsentDocs = new ArrayList<Invoice>();
                for (Invoice entry : docs) {
                    if (entry.sentDate == null) {
                        unsentDocs.add(entry);
                    }
                }
                docs = unsentDocs;
            }
            adapter = new DocumentListAdapter(this, docs);
            listView.setAdapter(adapter);
            Integer itemCount = docs.size();
            countView.setText(itemCount.toString());
            // Worked example: two listed documents with net values 10.00 and 5.50 give a count of
            // "2" and the formatted total of 15.50; an empty list gives "0" and a zero total.
            BigDecimal totalValue = BigDecimal.valueOf(0);
            for (Invoice entry : docs) {
                totalValue = totalValue.add(entry.netValue);
            }
            totalView.setText(AppUtils.formatMoney(totalValue));
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    private void OpenNewDocument() {
        Intent intent = new Intent(this, ActivityDokumentEdit.class);
        // Passes 0 as the document id, whereas OpenDocument and EditDocument pass an existing
        // invoiceId.
        intent.putExtra("ID_DOKUMENTU", 0);
        startActivity(intent);
    }

    /**
     * Opens ActivityDokument for the tapped row; a null item at that position is ignored.
     */
    private void OpenDocument(int position) {
        Invoice entry = (Invoice)adapter.getItem(position);
        if (entry == null) return;
        Intent intent = new Intent(this, ActivityDokument.class);
        intent.putExtra("ID_DOKUMENTU", entry.invoiceId);
        startActivity(intent);
    }

    /**
     * Reached from the context menu; the edit screen opens only when OrderManager.canEdit allows
     * it for this id, otherwise nothing further happens here.
     */
    private void EditDocument(int position) {
        Invoice entry = (Invoice)adapter.getItem(position);
        if (entry == null) return;
        OrderManager manager = new OrderManager();
        if (manager.canEdit(this, entry.invoiceId)) {
            Intent intent = new Intent(this, ActivityDokumentEdit.class);
            intent.putExtra("ID_DOKUMENTU", entry.invoiceId);
            startActivity(intent);
        }
    }

    /**
     * The question dialog appears only when canDelete allows it; yes deletes by id and then
     * dismisses, and DeleteDocument reloads the list itself.
     */
    private void ShowDeleteDialog(int position) {
        Invoice entry = (Invoice)adapter.getItem(position);
        OrderManager manager = new OrderManager();
        if (manager.canDelete(this, entry.invoiceId)) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_message_question);
            View.OnClickListener yesClickListener = v -> {
                DeleteDocument(entry.invoiceId);
                dialog.dismiss();
            };
            View.OnClickListener noClickListener = v -> {
                dialog.dismiss();
            };
            TextView messageLabel = dialog.findViewById(R.id.label_message);
            messageLabel.setText("Czy chcesz usunąć dokument?");
            Button yesButton = dialog.findViewById(R.id.button_yes);
            yesButton.setOnClickListener(yesClickListener);
            Button noButton = dialog.findViewById(R.id.button_no);
            noButton.setOnClickListener(noClickListener);
            AppUtils.showDialogFullWidth(this, dialog);
        }
    }

    /**
     * Here yes dismisses first and then sends; the request runs asynchronously, so its outcome
     * arrives later in onSendResponse or onRequestError.
     */
    private void ShowSendDialog(int position) {
        Invoice entry = (Invoice)adapter.getItem(position);
        OrderManager manager = new OrderManager();
        if (manager.canSend(this, entry.invoiceId)) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_message_question);
            View.OnClickListener yesClickListener = v -> {
                dialog.dismiss();
                SendDocument();
            };
            View.OnClickListener noClickListener = v -> {
                dialog.dismiss();
            };
            TextView messageLabel = dialog.findViewById(R.id.label_message);
            messageLabel.setText("Czy chcesz wysłać dokument?");
            Button yesButton = dialog.findViewById(R.id.button_yes);
            yesButton.setOnClickListener(yesClickListener);
            Button noButton = dialog.findViewById(R.id.button_no);
            noButton.setOnClickListener(noClickListener);
            AppUtils.showDialogFullWidth(this, dialog);
        }
    }

    private void ShowApproveDialog(int position) {
        Invoice entry = (Invoice)adapter.getItem(position);
        OrderManager manager = new OrderManager();
        // Yes confirms the whole entry, and ApproveDocument reloads the list afterwards.
        if (manager.canApprove(this, entry.invoiceId)) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_message_question);
            View.OnClickListener yesClickListener = v -> {
                ApproveDocument(entry);
                dialog.dismiss();
            };
            View.OnClickListener noClickListener = v -> {
                dialog.dismiss();
            };
            TextView messageLabel = dialog.findViewById(R.id.label_message);
            messageLabel.setText("Czy chcesz zatwierdzić dokument?");
            Button yesButton = dialog.findViewById(R.id.button_yes);
            yesButton.setOnClickListener(yesClickListener);
            Button noButton = dialog.findViewById(R.id.button_no);
            noButton.setOnClickListener(noClickListener);
            AppUtils.showDialogFullWidth(this, dialog);
        }
    }

    private void DeleteDocument(int documentId) {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            db.deleteDocument(documentId);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
        // The list is reloaded even when the delete throws, after the alert has been shown.
        LoadDocuments();
    }

    /**
     * Builds the payload with buildImportXml(0) and posts it as form field "parametry"; getParams
     * is overridden because StringRequest adds no body parameters on its own. An exception while
     * building or queuing shows an alert and no request is sent.
     */
    private void SendDocument() {
        try {
            TuraDatabase db = DatabaseAdapter.getInstance();
            String parameters = db.buildImportXml(0);
            String urlString = ApiUrls.importUrl();
            // The database handle is captured in the success lambda so handleResponse can mark
            // documents sent on the same instance.
            StringRequest request = new StringRequest(Request.Method.POST, urlString, response -> onSendResponse(db, response), this::onRequestError) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("parametry", parameters);
                    return params;
                }
            };
            requestQueue.add(request);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    private void onSendResponse(TuraDatabase db, String responseString) {
        handleResponse(responseString, db);
    }

    private void onRequestError(VolleyError error) {
        showError(error.getMessage());
    }

    /**
     * A non-empty message goes to ErrorReporter with this screen's class name, and if reporting
     * itself throws, that exception's message is shown; a null or empty message shows the generic
     * ServerConfig.queryErrorMessage instead.
     */
    private void showError(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            try {
                ErrorReporter.report(this, getLocalClassName(), errorMessage);
            } catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else {
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
        }
    }

    /**
     * Expects JSON with int "result" and strings "msg" and "data"; malformed JSON or a missing key
     * shows the parse error and returns without reloading.
     */
    private void handleResponse(String response, TuraDatabase db) {
        int result;
        String data;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            result = jsonResponse.getInt("result");
            // the message is required but not used
            jsonResponse.getString("msg");
            data = jsonResponse.getString("data");
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
            return;
        }
        // Example: result 0 with empty data marks documents sent and reloads; result 0 with data
        // "X" shows "X" and stops without reloading; any other result skips marking and only
        // reloads.
        if (result == 0) {
            if (TextUtils.isEmpty(data)) {
                db.markDocumentsSent();
            } else {
                AppUtils.showErrorAlert(this, data);
                return;
            }
        }
        LoadDocuments();
    }

    private void ApproveDocument(Invoice entry) {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            // Confirms with the entry's own netValue and false as the last argument; the list is
            // reloaded below whether or not this throws.
            db.confirmDocument(entry, entry.netValue, false);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
        LoadDocuments();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        // Only the document list gets the invoice menu; other views keep whatever the superclass
        // added.
        if (view.getId() == R.id.listview) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_invoice_context, contextMenu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // A missing menu info still reports the item as handled, so no action runs on an unknown
        // row.
        if (info == null) return true;
        switch (menuItem.getItemId()) {
            case R.id.menu_view_invoice:
                EditDocument(info.position);
                return true;
            case R.id.menu_delete_invoice:
                ShowDeleteDialog(info.position);
                return true;
            case R.id.menu_send_invoice:
                ShowSendDialog(info.position);
                return true;
            case R.id.menu_confirm_invoice:
                ShowApproveDialog(info.position);
                return true;
        }
        // Menu ids not handled above fall through to the default handling.
        return super.onContextItemSelected(menuItem);
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change, including pastes and deletions, re-runs LoadDocuments with the full
            // current text synchronously on the UI thread.
            filter = s.toString();
            LoadDocuments();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
