/*
 * Lists customers from the local database filtered by the search text and opens a customer's
 * screen on tap. loadContractors runs on every resume and every text change, building a new
 * adapter each time, so a tapped position maps to the latest result. A new-customer button, when
 * the layout has one, opens the edit screen with id 0.
 */
package pl.quarotra.ihm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;

import app.adapters.ColoredListAdapter;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;
import app.main.ui.BarcodeActivity;
import app.sales.model.Customer;

import pl.quarotra.ihm.R;

import java.util.List;

public class ActivityKontrahenci extends BarcodeActivity {

    private EditText searchInput;
    private ListView listView;
    private String filter;
    private ColoredListAdapter adapter;
    private AppPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontrahenci);
        // settings must be created before initViews, which reads the plan type from it.
        settings = new AppPreferences(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made on the customer or edit screens opened from
        // here.
        loadContractors();
        listView.requestFocus();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        openContractor(position);
    }

    private void onNewClicked(View view) {
        openNewContractor();
    }

    private void initViews() {
        filter = "";
        ImageView backButton = findViewById(R.id.imageview_back);
        backButton.setOnClickListener(this::onBackClicked);
        searchInput = findViewById(R.id.edittext_filter);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener(this::onItemClicked);
        MaterialButton newButton = findViewById(R.id.button_new);
        if (newButton != null) {
            newButton.setOnClickListener(this::onNewClicked);
            if (settings.getPlanType().equalsIgnoreCase("Podstawowy")) {
                newButton.setVisibility(View.GONE);
            }
            newButton.setVisibility(View.GONE);
        }
    }

    /**
     * Queries with the current filter and replaces the adapter; any exception is shown as an alert
     * and the previous list stays bound.
     */
    private void loadContractors() {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            List<Customer> records = db.listContractors(filter);
            adapter = new ColoredListAdapter(this, records);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    private void openNewContractor() {
        Intent intent = new Intent(this, ActivityKontrahentEdit.class);
        // Passes 0 as the customer id, whereas openContractor passes the tapped record's
        // customerId.
        intent.putExtra("ID_KONTRAHENTA", 0);
        startActivity(intent);
    }

    private void openContractor(int position) {
        // A null item at the tapped position is ignored.
        Customer record = (Customer) adapter.getItem(position);
        if (record == null) return;
        Intent intent = new Intent(this, ActivityKontrahent.class);
        intent.putExtra("ID_KONTRAHENTA", record.customerId);
        startActivity(intent);
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change re-runs the query with the whole current text synchronously on the UI
            // thread.
            filter = s.toString();
            loadContractors();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
