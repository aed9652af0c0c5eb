/*
 * Product picker that works over the local database. onCreate reads the order flag, document and
 * price list from the extras, creates the preferences and wires the views. onResume then does the
 * first load, and each search keystroke or checkbox toggle reloads the list. Actions that open
 * another screen store the tapped row in selectedPosition, so the reload on return scrolls back to
 * it. The save button writes the checkbox state to preferences and finishes.
 */
package pl.quarotra.ihm.ui;

import app.adapters.ProductCursorAdapter;
import app.main.ui.BarcodeActivity;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;
import app.sales.model.ProductRecord;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Product picker for a document. It lists stock products for a price list, filtered by search text
 * and an available-only checkbox. Tapping a row opens item editing; the context menu opens history or
 * stock.
 */
public class ActivityTowaryWybor extends BarcodeActivity {

    private AppPreferences settings;

    /**
     * Taken from the extras, defaulting to false or 0, and passed through unchanged to the item
     * editor.
     */
    private boolean isOrder;
    private int documentId;
    private int restoreProductId;
    private int priceListId;
    /**
     * Set by openHistory, openStock and openEditItem, then used once by the next reloadList and
     * reset to 0.
     */
    private int selectedPosition;
    /**
     * Replaced on every reload; changeCursor(null) on the old adapter closes its cursor before the
     * new one takes over.
     */
    private ProductCursorAdapter cursorAdapter;
    private EditText searchField;
    private CheckBox availableOnlyCheckBox;
    private ListView listView;
    private String searchText;

    /**
     * Re-queries and replaces the adapter on every call: on resume, on each search keystroke and
     * on each checkbox toggle. A value of 0 in restoreProductId or selectedPosition means nothing
     * to restore, so row 0 never needs setSelection.
     */
    private void reloadList() {
        boolean availableOnly = this.availableOnlyCheckBox.isChecked();

        TuraDatabase database = DatabaseAdapter.getInstance();

        try {
            // Query inputs are the price list, the available-only flag and the current search
            // text.
            Cursor cursor = database.queryStockProducts(this.priceListId, availableOnly, this.searchText);
            if (this.cursorAdapter != null) this.cursorAdapter.changeCursor(null);
            this.cursorAdapter = new ProductCursorAdapter(this, cursor);
            this.listView.setAdapter(cursorAdapter);

            int position = 0;

            if (this.restoreProductId > 0)
                position = this.cursorAdapter.findPositionById(cursor, this.restoreProductId);

            // A remembered row wins over restoreProductId and is reset, so only the first reload
            // after returning scrolls. Example: tap row 7, come back, onResume selects row 7, and
            // the next keystroke starts from the top.
            if (this.selectedPosition > 0) {
                position = this.selectedPosition;
                this.selectedPosition = 0;
            }

            if (position > 0)
                this.listView.setSelection(position);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }

    }

    /**
     * searchText is set first because the watcher and reloadList read it; the checkbox starts from
     * the saved preference.
     */
    private void setupViews() {
        this.searchText = "";

        this.availableOnlyCheckBox = (CheckBox)findViewById(2131361954);
        // Only saveAndClose writes this state back to preferences; leaving any other way keeps the
        // old value.
        this.availableOnlyCheckBox.setChecked(this.settings.isAvailableOnly());
        this.availableOnlyCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityTowaryWybor.this.onCheckToggled(v);
            }
        });
        this.searchField = (EditText)findViewById(2131362037);
        this.searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each keystroke stores the text and re-queries the database straight away.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ActivityTowaryWybor.this.searchText = s.toString();
                ActivityTowaryWybor.this.reloadList();
            }

            public void afterTextChanged(Editable s) {

            }
        });

        this.listView = (ListView)findViewById(2131362140);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityTowaryWybor.this.onItemClicked(parent, view, position, id);
            }
        });
        // Enables the long-press menu on the list; its items are inflated in onCreateContextMenu
        // and handled in onContextItemSelected.
        registerForContextMenu(this.listView);

        Button saveButton = (Button)findViewById(2131361927);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ActivityTowaryWybor.this.onSaveClicked(v); }
        });
    }

    private void onCheckToggled(View view) { reloadList(); }

    private void onItemClicked(AdapterView adapterView, View view, int position, long id) {
        openEditItem(position);
    }

    private void onSaveClicked(View view) {
        saveAndClose();
    }

    private void initDefaults() {
    }

    /**
     * Reads the tapped row from the cursor into a ProductRecord and passes its goodsId to the
     * history screen.
     */
    private void openHistory(int position) {
        this.selectedPosition = position;
        ProductRecord record = new ProductRecord();
        record.readFromCursor((Cursor)this.cursorAdapter.getItem(position));

        String customerId = "";
        Intent detailsIntent = new Intent(this, ActivityTowaryHistoria.class);
        detailsIntent.putExtra("ID_KONTRAHENTA", customerId);
        detailsIntent.putExtra("ID_TOWARU", record.goodsId);
        startActivity(detailsIntent);
    }

    private void openStock(int position) {
        this.selectedPosition = position;
        long productId = this.cursorAdapter.getItemId(position);
        // Only a row id above zero opens the stock screen; the long id is narrowed to int for the
        // extra.
        if (productId > 0L) {
            Intent detailsIntent = new Intent(this, ActivityStanMagazynowy.class);
            detailsIntent.putExtra("ID_TOWARU", (int)productId);
            startActivity(detailsIntent);
        }
    }

    /**
     * Opens the item editor for the tapped product with the order flag, document and price list
     * this screen received.
     */
    private void openEditItem(int position) {
        this.selectedPosition = position;

        long productId = this.cursorAdapter.getItemId(position);
        if (productId > 0L) {
            Intent detailsIntent = new Intent(this, ActivityPozycjaDokumentuEdit.class);
            detailsIntent.putExtra("CZY_ZAMOWIENIE", this.isOrder);
            detailsIntent.putExtra("ID_DOKUMENTU", this.documentId);
            detailsIntent.putExtra("ID_TOWARU", (int)productId);
            detailsIntent.putExtra("ID_CENNIKA", this.priceListId);
            startActivity(detailsIntent);
        }
    }

    private void saveAndClose() {
        this.settings.setAvailableOnly(this.availableOnlyCheckBox.isChecked());
        finish();
    }

    /**
     * A missing menu info is consumed with no action; the two known menu ids open history or stock
     * for the long-pressed row, and other ids go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (menuInfo == null)
            return true;

        int itemId = item.getItemId();
        switch (itemId) {
            case 2131362258:
                openHistory(menuInfo.position);
                return true;
            case 2131362259:
                openStock(menuInfo.position);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131558444);

        this.isOrder = false;
        this.documentId = 0;
        this.restoreProductId = 0;
        this.priceListId = 0;
        this.selectedPosition = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.isOrder = extras.getBoolean("CZY_ZAMOWIENIE", false);
            this.documentId = extras.getInt("ID_DOKUMENTU", 0);
            this.priceListId = extras.getInt("ID_CENNIKA", 0);
        }

        // Preferences must exist before setupViews, which reads the available-only setting for the
        // checkbox.
        this.settings = new AppPreferences(this);

        setupViews();
        initDefaults();
    }

    /**
     * The menu is inflated only for the product list view.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (view.getId() == 2131362140)
            getMenuInflater().inflate(2131689474, menu);
    }

    /**
     * The list is loaded here rather than in onCreate, so it is queried again after every return
     * from a pushed screen.
     */
    protected void onResume() {
        super.onResume();
        reloadList();
        this.listView.requestFocus();
    }

}
