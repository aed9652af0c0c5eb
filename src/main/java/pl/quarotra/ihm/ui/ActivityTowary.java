/*
 * Lists stock products from the local database, filtered by the search text and priced by the
 * default price list, and opens the detail, stock or history screen for a chosen row. The download
 * button asks for confirmation, then fetches the whole stock list for the configured main
 * warehouse. It parses the XML carried in the JSON reply, writes all quantities in one batch and
 * re-queries the list. The cursor-backed adapter is rebuilt on every query, and selectedPosition
 * carries the last touched row across rebuilds.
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
import android.database.Cursor;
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

import app.adapters.ProductCursorAdapter;

import app.core.AppUtils;
import app.core.ServerConfig;

import app.database.TuraDatabase;
import app.database.DatabaseAdapter;

import app.main.ui.BarcodeActivity;

import network.ApiUrls;
import network.ErrorReporter;

import app.sales.model.ProductRecord;
import app.sales.model.Summary;

import pl.quarotra.ihm.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Product list activity
 * Displays list of products from stock and allows filtering and navigation to product details
 */
public class ActivityTowary extends BarcodeActivity {

    /* Product list view */
    private ListView productList;
    /* Search filter text */
    private String searchFilter;
    /* Price list ID for the listed prices */
    private int priceListId = 0;
    /* Selected position in the product list */
    private int selectedPosition = 0;
    /* Progress dialog for network operations */
    private ProgressDialog progressDialog;

    /* Adapter for product list */
    private ProductCursorAdapter productAdapter;
    /* Volley request queue for network operations */
    RequestQueue requestQueue;

    /**
     * The queue and the price list id are set up here, before the first onResume queries with that
     * id. If the lookup fails, priceListId stays 0 for the query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_towary);

        requestQueue = Volley.newRequestQueue(this);

        initViews();
        loadPriceListId();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadProductsFromDatabase();
        // After each reload on resume, focus goes to the list rather than the filter field.
        productList.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreate, so no further requests are dispatched for this
        // destroyed screen.
        requestQueue.stop();
    }

    /**
     * Initialize activity views and state
     */
    private void initViews() {
        // Starts with an empty filter, so the first query is not narrowed.
        searchFilter = "";

        progressDialog = new ProgressDialog(this, 2132018294);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ServerConfig.queryInProgressMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        ImageView image__back = findViewById(R.id.image__back);
        image__back.setOnClickListener(this::onBackImageClicked);

        EditText editText__filter = findViewById(R.id.editText__filter);
        editText__filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-runs the database query with the whole current text and replaces
                // the adapter. Typing "ab" therefore queries once for "a" and once for "ab".
                searchFilter = s.toString();
                loadProductsFromDatabase();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        productList = findViewById(R.id.list_items);
        productList.setOnItemClickListener(this::onProductItemClicked);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(productList);

        Button button_download = findViewById(R.id.button__download);
        button_download.setOnClickListener(this::onDownloadButtonClicked);
    }

    /**
     * Handle back button click
     * @param v The view that was clicked
     */
    private void onBackImageClicked(View v) {
        onBackPressed();
    }

    /**
     * Handle product item click
     * @param parent The AdapterView where the click happened
     * @param v The view within the AdapterView that was clicked
     * @param index Position of the view in the adapter
     * @param id Row id of the item that was clicked
     */
    private void onProductItemClicked(AdapterView<?> parent, View v, int index, long id) {
        openProductDetails(index);
    }

    /**
     * Open product details activity for selected product
     * @param index Position in the adapter
     */
    private void openProductDetails(int index) {
        selectedPosition = index;
        // The adapter's item id for the row is used as the product id; rows with an id of 0 or
        // below open nothing.
        long productId = productAdapter.getItemId(index);
        if (productId > 0) {
            Intent intent = new Intent(this, ActivityTowar.class);
            // Narrowed to int because ActivityTowar and ActivityStanMagazynowy read this extra
            // with getInt, which does not return a long stored under the key.
            intent.putExtra("ID_TOWARU", (int) productId);
            startActivity(intent);
        }
    }

    /**
     * Handle context menu item selection
     * @param item The selected menu item
     * @return True if item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Without adapter context info there is no row to act on, so the item is treated as
        // handled.
        if (info == null) return true;

        switch (item.getItemId()) {
            case R.id.nav_towar_historia:
                openProductHistory(info.position);
                return true;

            case R.id.nav_towar_stan:
                openProductStock(info.position);
                return true;
        }

        // Menu items other than the two handled above fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Open product history activity for selected product
     * @param index Position in the adapter
     */
    private void openProductHistory(int index) {

        selectedPosition = index;

        ProductRecord record = new ProductRecord();

        // The adapter returns the row's cursor, which ProductRecord reads. The history screen gets
        // the product id from that record and an empty "ID_KONTRAHENTA".
        Cursor cursor = (Cursor) productAdapter.getItem(index);
        record.readFromCursor(cursor);

        Intent intent = new Intent(this, ActivityTowaryHistoria.class);
        intent.putExtra("ID_KONTRAHENTA", "");
        intent.putExtra("ID_TOWARU", record.goodsId);

        startActivity(intent);
    }

    /**
     * Open product stock activity for selected product
     * @param index Position in the adapter
     */
    private void openProductStock(int index) {

        selectedPosition = index;

        // Uses the same id check and int narrowing as openProductDetails, but leads to the stock
        // screen.
        long productId = productAdapter.getItemId(index);
        if (productId > 0) {
            Intent intent = new Intent(this, ActivityStanMagazynowy.class);
            intent.putExtra("ID_TOWARU", (int) productId);

            startActivity(intent);
        }
    }

    /**
     * Create context menu for product list
     * @param menu The context menu that is being built
     * @param v The view for which the context menu is being built
     * @param menuInfo Extra information about the item for which the context menu should be shown
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the product list gets the product menu; any other registered view keeps the default
        // menu.
        if (v.getId() == R.id.list_items) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_towary, menu);
        }
    }

    /**
     * Load products from database and display in list
     */
    private void loadProductsFromDatabase() {
        TuraDatabase adapter = DatabaseAdapter.getInstance();

        try {
            // The query uses the loaded price list id and the current filter text. A failure
            // leaves the previous adapter in place.
            Cursor cursor = adapter.queryStockProducts(priceListId, false, searchFilter);

            // The old adapter is given a null cursor before being replaced, so it lets go of its
            // cursor instead of keeping it alongside the new one.
            if (productAdapter != null) productAdapter.changeCursor(null);
            productAdapter = new ProductCursorAdapter(this, cursor);

            productList.setAdapter(productAdapter);
            // Restores the list position to the last row opened, so coming back from another
            // screen lands near that row.
            productList.setSelection(selectedPosition);
        }
        catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    /**
     * Handle successful response from download request
     * @param response The server response
     */
    private void handleDownloadResponse(String response) {
        // not 0, so an unreadable response is not taken as success
        int result = -1;
        String errorMessage = "";
        String json = "";

        try {
            // The reply is a JSON envelope with "result", "msg" and "data". Any missing key leaves
            // result at -1, so no database write happens.
            JSONObject input = new JSONObject(response);

            result = input.getInt("result");
            errorMessage = input.getString("msg");
            json = input.getString("data");
        } catch (Exception e) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }

        // Only result 0 is treated as success; otherwise the server's "msg" is shown.
        if (result == 0) {
            // Connect DOM with XML -------------------------------------------
            DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();

            try {
                DocumentBuilder builder = parserFactory.newDocumentBuilder();
                org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(json)));

                Element root = doc.getDocumentElement();
                String rootName = root.getNodeName();

                // A root not named "STANY_MAG" is ignored without any message, and the list is
                // still re-queried below.
                if (rootName.compareTo("STANY_MAG") == 0) {
                    // Retrieve elements with name 'TOWAR'
                    NodeList elements = root.getElementsByTagName("TOWAR");

                    // Prepare summary data --------------------------------
                    Date dateTime = AppUtils.currentDate();

                    List<Summary> items = new ArrayList<>();

                    // getElementsByTagName finds "TOWAR" elements at any depth below the root, in
                    // document order. For example, <STANY_MAG><TOWAR SYMBOL="A"
                    // ILOSC="3"/></STANY_MAG> yields one summary with symbol A and a quantity
                    // parsed from "3".
                    for (int a = 0; a < elements.getLength(); a++) {
                        Element elementTowar = (Element) elements.item(a);

                        Summary summary = new Summary();

                        summary.productCode = elementTowar.getAttribute("ID_TOWARU");
                        summary.symbol = elementTowar.getAttribute("SYMBOL");
                        summary.quantity = AppUtils.parseDecimal(elementTowar.getAttribute("ILOSC"));
                        summary.reservedQuantity = AppUtils.parseDecimal(elementTowar.getAttribute("ILOSC_ZAREZERWOWANA"));
                        // All rows share the single timestamp taken before the loop, so one
                        // download stamps every product with the same date.
                        summary.date = dateTime;

                        items.add(summary);
                    }

                    // All parsed rows are written in one call after the loop. A parse error in any
                    // element therefore leaves the database untouched by this download.
                    DatabaseAdapter.getInstance().updateStockBatch(items);
                }
            } catch (Exception e) {
                progressDialog.dismiss();
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, errorMessage);
        }

        // Reached on every path, so the dialog is always closed and the list re-queried to show
        // whatever quantities are now stored.
        progressDialog.dismiss();
        loadProductsFromDatabase();
    }

    /**
     * Handle network request errors
     * @param error The network error that occurred
     */
    private void onRequestError(VolleyError error) {
        showError(error.getMessage());
    }

    /**
     * Display error message
     * @param errorMessage The error message to display
     */
    private void showError(String errorMessage) {
        progressDialog.dismiss();
        // The list is re-queried on failure too, so it reflects the stored data while the error is
        // shown.
        loadProductsFromDatabase();

        // A null or empty Volley message gives the generic query-error alert. A real message goes
        // to ErrorReporter.report, and an alert appears only if that call throws.
        if (!TextUtils.isEmpty(errorMessage)) {
            try {
                ErrorReporter.report(this, this.getLocalClassName(), errorMessage);
            }
            catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        }
        else
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
    }

    /**
     * Starts the download before closing the confirmation dialog; the progress dialog shown by
     * downloadStockData takes over the screen.
     */
    private void onDownloadConfirmed(Dialog dialog, View v) {
        downloadStockData();

        dialog.dismiss();
    }

    /**
     * Static because it only closes the dialog and uses no activity state.
     */
    private static void onDownloadCancelled(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Load default price list ID from database
     */
    private void loadPriceListId() {
        TuraDatabase adapter = DatabaseAdapter.getInstance();

        try {
            // A failure leaves priceListId at 0, and the product query then uses that value.
            priceListId = adapter.getDefaultPriceListId();

        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    /**
     * Download stock data from server
     */
    private void downloadStockData() {
        progressDialog.show();

        try {
            TuraDatabase adapter = DatabaseAdapter.getInstance();
            // The symbol index is created before the request is queued. If that call or reading
            // the warehouse id throws, no request is sent and the progress dialog is closed in the
            // catch below.
            adapter.createSymbolIndex();

            // An unset "OGOLNE_ID_MAGAZYNU_GLOWNEGO" yields an empty warehouse id in the URL.
            String warehouseIdStr = adapter.getConfigValueOrDefault("OGOLNE_ID_MAGAZYNU_GLOWNEGO","");
            String url = ApiUrls.stockListUrl(warehouseIdStr);

            StringRequest request = new StringRequest(Request.Method.GET, url, response -> handleDownloadResponse(response), error -> onRequestError(error));

            requestQueue.add(request);
        }
        catch (Exception e) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    /**
     * Show dialog confirming download of product database
     */
    private void showDownloadDialog() {
        // A new dialog is built on each button press. Both listeners capture it, so either button
        // can close it.
        Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog__question);

        View.OnClickListener yesClick = v -> onDownloadConfirmed(dialog, v);
        View.OnClickListener cancelClick = v -> onDownloadCancelled(dialog, v);

        TextView textView__question = dialog.findViewById(R.id.textView__question);
        textView__question.setText("Czy chcesz pobra\u0107 baz\u0119 towarow\u0105?");

        Button btn_yes = dialog.findViewById(R.id.button__yes);
        btn_yes.setOnClickListener(yesClick);

        Button btn_cancel = dialog.findViewById(R.id.button__cancel);
        btn_cancel.setOnClickListener(cancelClick);

        AppUtils.showDialogFullWidth(this, dialog);
    }

    /**
     * Handle download button click
     * @param v The view that was clicked
     */
    private void onDownloadButtonClicked(View v) {
        showDownloadDialog();
    }
}
