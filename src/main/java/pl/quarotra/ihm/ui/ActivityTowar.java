/*
 * Shows the full details of one product chosen by the "ID_TOWARU" extra. On each resume the
 * product row is read from the local database, and its text, flags and stored quantities are
 * written into the layout. Its purchase and sales price lists are bound to two list views. The
 * role name hides quantity rows the same way as the stock screen, and a preference can hide the
 * purchase price section. The stock button passes the loaded product's id on to
 * ActivityStanMagazynowy.
 */
package pl.quarotra.ihm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.GoodsPriceListAdapter;
import app.adapters.PurchasePriceListAdapter;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.database.TuraDatabase;
import app.database.DatabaseAdapter;

import app.main.ui.BarcodeActivity;

import app.sales.model.DocumentLine;

import pl.quarotra.ihm.R;

import java.util.List;

/**
 * Product details activity
 */
public class ActivityTowar extends BarcodeActivity {

    /* Current product ID */
    private int itemId = 0;
    /**
     * Read for the role name and the purchase-price switch during loadProductData, so it is set in
     * onCreate before the first onResume.
     */
    private AppPreferences settings;
    /**
     * Last product loaded. It stays null until a load succeeds, which openStockActivity checks
     * before starting the stock screen.
     */
    private DocumentLine stockItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_towar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Retrieve product ID from intent
            itemId = extras.getInt("ID_TOWARU", 0);
        }

        settings = new AppPreferences(this);

        // Listeners are bound once here, while data is rebound on every resume.
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on each resume shows changes made while another screen, such as the stock
        // screen, was on top.
        loadProductData();
    }

    /**
     * Initialize event listeners for UI elements
     */
    private void initListeners() {
        ImageView image__back = findViewById(R.id.image__back);
        image__back.setOnClickListener(this::onBackImageClicked);

        Button button__stock = findViewById(R.id.button__stock);
        button__stock.setOnClickListener(this::onStockButtonClicked);
    }

    /**
     * Handle back button click
     * @param v The view that was clicked
     */
    private void onBackImageClicked(View v) {
        onBackPressed();
    }

    /**
     * Handle stock button click
     * @param v The view that was clicked
     */
    private void onStockButtonClicked(View v) {
        openStockActivity();
    }

    /**
     * Open stock state activity for current product
     */
    private void openStockActivity() {
        // no product was loaded
        if (stockItem == null) return;
        Intent intent;
        intent = new Intent(this, ActivityStanMagazynowy.class);
        // The id comes from the loaded row rather than from the itemId extra, and the stock screen
        // reads it under the same key.
        intent.putExtra("ID_TOWARU", stockItem.productId);
        startActivity(intent);
    }

    /**
     * Load product data from database and display in UI
     */
    private void loadProductData() {
        TuraDatabase adapter = DatabaseAdapter.getInstance();

        try {
            // On failure the method returns right after the alert. No view is touched, and
            // stockItem keeps whatever value it had before.
            stockItem = adapter.getProduct(itemId,null);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
            return;
        }

        TextView textView__name = findViewById(R.id.textView__title);
        if (textView__name != null) {
            textView__name.setText(AppUtils.nullToEmpty(stockItem.productName));
        }

        TextView textView__notes = findViewById(R.id.textView__notes);
        if (textView__notes != null) {
            // Null or empty notes hide the notes view instead of showing a blank line.
            if (!TextUtils.isEmpty(stockItem.notes)) {
                textView__notes.setText(stockItem.notes);
            } else
                textView__notes.setVisibility(View.GONE);
        }

        TextView textView__symbol2 = findViewById(R.id.textView__symbol2);
        if (textView__symbol2 != null) {
            textView__symbol2.setText(AppUtils.nullToEmpty(stockItem.productCode));
        }

        TextView textView__symbol = findViewById(R.id.textView__symbol);
        if (textView__symbol != null) {
            textView__symbol.setText(AppUtils.nullToEmpty(stockItem.symbol));
        }

        TextView textView__description = findViewById(R.id.textView__description);
        if (textView__description != null) {
            textView__description.setText(AppUtils.nullToEmpty(stockItem.description));
        }

        TextView editText__vatRate = findViewById(R.id.editText__vatRate);
        if (editText__vatRate != null) {
            editText__vatRate.setText(AppUtils.formatPercentDecimal(stockItem.vatRate));
        }

        TextView textView__codes = findViewById(R.id.textView__codes);
        if (textView__codes != null) {
            textView__codes.setText(AppUtils.nullToEmpty(stockItem.barcode));
        }

        TextView editText__pkwiu = findViewById(R.id.editText__pkwiu);
        if (editText__pkwiu != null) {
            // The pkwiu, serialized and batch flags are each turned into yes/no text by
            // AppUtils.yesNo.
            editText__pkwiu.setText(AppUtils.yesNo(stockItem.pkwiu));
        }

        TextView editText__serialized = findViewById(R.id.editText__serialized);
        if (editText__serialized != null) {
            editText__serialized.setText(AppUtils.yesNo(stockItem.serialized));
        }

        TextView editText__batch = findViewById(R.id.editText__batch);
        if (editText__batch != null) {
            editText__batch.setText(AppUtils.yesNo(stockItem.batch));
        }

        LinearLayout linearLayout__quantity1 = (LinearLayout) findViewById(R.id.linearLayout__productQuantity1);
        if (linearLayout__quantity1 != null) {
            // A role equal to "Preseller" (ignoring case) hides the first quantity row, and
            // "Vanseller" hides the second; other roles see both.
            if (settings.getRoleName().equalsIgnoreCase("Preseller")) {
                linearLayout__quantity1.setVisibility(View.GONE);
            }
            else {
                linearLayout__quantity1.setVisibility(View.VISIBLE);

                TextView editText__quantity1 = findViewById(R.id.textView__productQuantity1);
                if (editText__quantity1 != null) {
                    editText__quantity1.setText(stockItem.quantityAvailable.toString());
                }
            }
        }

        LinearLayout linearLayout__quantity2 = (LinearLayout) findViewById(R.id.linearLayout__productQuantity2);
        if (linearLayout__quantity2 != null) {
            if (settings.getRoleName().equalsIgnoreCase("Vanseller")) {
                linearLayout__quantity2.setVisibility(View.GONE);
            }
            else {
                linearLayout__quantity2.setVisibility(View.VISIBLE);

                TextView editText__quantity2 = findViewById(R.id.textView__productQuantity2);
                if (editText__quantity2 != null) {
                    editText__quantity2.setText(AppUtils.formatAmount(stockItem.quantityAvailableMg));
                }
            }
        }

        ListView list__prices2 = (ListView) findViewById(R.id.list__prices2);
        if (list__prices2 != null) {
            // Purchase prices are listed for this product through their own adapter. The list is
            // filled even when the section is hidden further down.
            List data = adapter.listPurchasePrices (null,null,  stockItem.productId);
            PurchasePriceListAdapter purchasePriceAdapter = new PurchasePriceListAdapter(this, data);
            list__prices2.setAdapter(purchasePriceAdapter);
        }

        ListView list__prices = (ListView) findViewById(R.id.list__prices);
        if (list__prices != null) {
            List data = adapter.listPrices(null,  null, stockItem.productId);
            GoodsPriceListAdapter priceAdapter = new GoodsPriceListAdapter(this, data);
            list__prices.setAdapter(priceAdapter);
        }

        // When the preference is off, both the label and the already filled purchase list are
        // hidden. Nothing in this method makes them visible again, so the section stays hidden for
        // this activity instance.
        if (!settings.isPurchasePricesShown()) {
            TextView label__prices2 = findViewById(R.id.label__prices2);
            label__prices2.setVisibility(View.GONE);

            ListView list__prices2x = (ListView) findViewById(R.id.list__prices2);
            list__prices2x.setVisibility(View.GONE);
        }
    }
}
