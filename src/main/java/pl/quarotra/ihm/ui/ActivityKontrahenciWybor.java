/*
 * Lets the user pick a customer from a filtered local list and hands its id back to the activity
 * that started this one for a result. Each resume and each search-text change reloads the list
 * through loadContractors with a new adapter. A tap returns the customer's id under
 * "ID_KONTRAHENTA" with RESULT_OK and closes the screen.
 */
package pl.quarotra.ihm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.adapters.ColoredListAdapter;
import app.core.AppUtils;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;
import app.main.ui.BarcodeActivity;
import app.sales.model.Customer;

import pl.quarotra.ihm.R;

import java.util.List;

public class ActivityKontrahenciWybor extends BarcodeActivity {

    private EditText searchInput;
    private ListView listView;
    private String filter;
    private ColoredListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontrahenci_wybor);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is loaded here rather than in onCreate, so it is current each time the screen
        // comes back to the front.
        loadContractors();
    }

    private void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        selectContractor(position);
    }

    private void initViews() {
        filter = "";
        searchInput = findViewById(R.id.edittext_filter);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener(this::onItemClicked);
    }

    /**
     * Any exception from the query is shown as an alert and the previous adapter stays bound.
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

    private void selectContractor(int position) {
        // A null item at the tapped position is ignored and the screen stays open.
        Customer record = (Customer) adapter.getItem(position);
        if (record == null) return;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ID_KONTRAHENTA", record.customerId);
        // Leaving by back instead keeps the activity's default result, RESULT_CANCELED, with no
        // data.
        setResult(RESULT_OK, returnIntent);
        finish();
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
