/*
 * Shows the stock state of one product. The item id from the "ID_TOWARU" extra selects a product
 * row from the local database, and its stored quantities are shown at once. A GET request to the
 * stock endpoint then fetches current server quantities. On each resume the local load runs again
 * and queues a new request. The Volley callback parses a JSON envelope whose "data" field holds
 * XML, writes each returned quantity back to the database by symbol and redraws the views; the
 * role name from preferences decides which of four quantity rows appear.
 */
package pl.quarotra.ihm.ui;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.ServerConfig;

import app.database.TuraDatabase;
import app.database.DatabaseAdapter;

import app.main.ui.BarcodeActivity;

import network.ApiUrls;
import network.ErrorReporter;

import app.sales.model.DocumentLine;
import app.sales.model.Summary;

import pl.quarotra.ihm.R;

import java.io.StringReader;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stock state activity
 */
public class ActivityStanMagazynowy extends BarcodeActivity {

    /* Stock item id */
    private int itemId = 0;

    /**
     * Server quantity for the third row. It stays zero until a stock response arrives, so the
     * first draw after opening shows zero next to the stored quantity.
     */
    private BigDecimal mainQuantity = BigDecimal.ZERO;
    /**
     * Server quantity for the fourth row, colored against the stored quantityAvailableMg. It is
     * set together with mainQuantity in handleStockResponse.
     */
    private BigDecimal secondaryQuantity = BigDecimal.ZERO;
    AppPreferences settings;

    /**
     * Product row loaded from the database on each resume. Its symbol keys both the server request
     * and the database update, so it must be set before requestStockData runs.
     */
    private DocumentLine stockItem;

    /**
     * Non-cancellable dialog shown while a request is in flight. The success path and every
     * failure path dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Queue owned by this activity: created in onCreate and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stan_magazynu);

        Bundle extras = getIntent().getExtras();
        // Without the extra, or with 0, itemId stays 0 and loadStockFromDatabase does nothing, so
        // the screen stays empty.
        if (extras != null)
            itemId = extras.getInt("ID_TOWARU",0);

        initViews();
        // Settings must exist before any populateViews call, because populateViews reads the role
        // name from them. onResume always follows onCreate, so this order holds.
        settings = new AppPreferences(this);
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume means that returning to this screen re-reads the product and
        // sends a fresh server request.
        loadStockFromDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so no further requests from this screen are
        // processed after it is destroyed.
        requestQueue.stop();
    }

    /**
     * Initialize activity views and state
     */
    private void initViews() {

        // Back and outside touches cannot close the dialog, so the user waits until
        // handleStockResponse or showError closes it.
        progressDialog = new ProgressDialog(this, 2132018294);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ServerConfig.queryInProgressMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        ImageView image__back = findViewById(R.id.image__back);

        image__back.setOnClickListener(this::onBackImageClicked);

        Button button__exit = (Button) findViewById(R.id.button__exit);

        button__exit.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Handle back button click
     * @param v The view that was clicked
     */
    private void onBackImageClicked(View v) {
        onBackPressed();
    }


    /**
     * Handle close button click
     * @param v The view that was clicked
     */
    private void onCloseClicked(View v) {
        onBackPressed();
    }

    /**
     * Handle network request errors
     * @param error The network error that occurred
     */
    private void onRequestError(VolleyError error) {
        // The Volley error's message may be null; showError turns that case into the generic
        // query-error alert.
        showError(error.getMessage());
    }


    /**
     * Builds the stock URL from the product symbol and the configured main warehouse id, then
     * queues a GET. Its response goes to handleStockResponse and its failure to onRequestError. A
     * missing "OGOLNE_ID_MAGAZYNU_GLOWNEGO" value is passed as an empty string. If anything throws
     * before the request is queued, no callback will ever run, so the dialog is closed here.
     */
    private void requestStockData() {

        progressDialog.show();

        try {
            TuraDatabase adapter = DatabaseAdapter.getInstance();
            String warehouseId = adapter.getConfigValueOrDefault("OGOLNE_ID_MAGAZYNU_GLOWNEGO","");

            String symbol = stockItem.symbol;
            String url = ApiUrls.stockUrl(symbol, warehouseId);

            StringRequest request = new StringRequest(Request.Method.GET, url, response -> handleStockResponse(response), error -> onRequestError(error));

            requestQueue.add(request);
        }
        catch (Exception e) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    private void loadStockFromDatabase() {

        // Ids of 0 or below mean no product was passed, so neither the views nor the request are
        // touched.
        if (itemId > 0) {

            TuraDatabase adapter = DatabaseAdapter.getInstance();

            try {
                // The views are drawn from stored data before the request, so stored quantities
                // appear even if the server never answers. A failure in getProduct skips both
                // steps.
                stockItem = adapter.getProduct(itemId, null);
                populateViews();
                requestStockData();
            }
            catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        }
    }

    /**
     * Display error message
     * @param errorMessage The error message to display
     */
    private void showError(String errorMessage) {
        // Dismissed first, so the blocking dialog is closed whichever branch follows.
        progressDialog.dismiss();
        // TextUtils.isEmpty is true for both null and "", so a Volley error without a message
        // shows ServerConfig.queryErrorMessage. A real message is passed to ErrorReporter.report
        // with the local class name, and an alert appears only if that call throws.
        if (!TextUtils.isEmpty(errorMessage)) {
            try {
                ErrorReporter.report(this, this.getLocalClassName(), errorMessage);
            } catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else {
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
        }
    }

    /**
     * Fills the name and codes, then shows or hides the four quantity rows by role. A role equal
     * to "Preseller" (ignoring case) hides rows 1 and 3; "Vanseller" hides rows 2 and 4; any other
     * role shows all four. Rows 1 and 2 show stored quantities, and rows 3 and 4 show server
     * values colored against the matching stored value. Each view is null-checked, so a layout
     * without a given id just skips that field.
     */
    private void populateViews() {

        TextView editText__name = findViewById(R.id.editText__name);
        if (editText__name != null) {
            editText__name.setText(AppUtils.nullToEmpty(stockItem.productName));
        }

        TextView editText__symbol2 = findViewById(R.id.editText__symbol2);
        if (editText__symbol2 != null) {
            editText__symbol2.setText(AppUtils.nullToEmpty(stockItem.productCode));
        }

        TextView editText__symbol = findViewById(R.id.editText__symbol);
        if (editText__symbol != null) {
            editText__symbol.setText(AppUtils.nullToEmpty(stockItem.symbol));
        }

        LinearLayout linearLayout__quantity1 = (LinearLayout) findViewById(R.id.linearLayout__quantity1);
        if (linearLayout__quantity1 != null) {
            if (settings.getRoleName().equalsIgnoreCase("Preseller")) {
                linearLayout__quantity1.setVisibility(View.GONE);
            }
            else {
                linearLayout__quantity1.setVisibility(View.VISIBLE);

                TextView editText__quantity1 = findViewById(R.id.editText__quantity1);
                if (editText__quantity1 != null) {
                    editText__quantity1.setText(AppUtils.formatAmount(stockItem.quantityAvailable));
                }
            }
        }

        LinearLayout linearLayout__quantity2 = (LinearLayout) findViewById(R.id.linearLayout__quantity2);
        if (linearLayout__quantity2 != null) {
            if (settings.getRoleName().equalsIgnoreCase("Vanseller")) {
                linearLayout__quantity2.setVisibility(View.GONE);
            }
            else {
                linearLayout__quantity2.setVisibility(View.VISIBLE);

                TextView editText__quantity2 = findViewById(R.id.editText__quantity2);
                if (editText__quantity2 != null) {
                    editText__quantity2.setText(AppUtils.formatAmount(stockItem.quantityAvailableMg));
                }
            }
        }

        LinearLayout linearLayout__quantity3 = (LinearLayout) findViewById(R.id.linearLayout__quantity3);
        if (linearLayout__quantity3 != null) {
            if (settings.getRoleName().equalsIgnoreCase("Preseller")) {
                linearLayout__quantity3.setVisibility(View.GONE);
            }
            else {
                linearLayout__quantity3.setVisibility(View.VISIBLE);

                TextView editText__quantity3 = findViewById(R.id.editText__quantity3);
                if (editText__quantity3 != null) {
                    editText__quantity3.setText(AppUtils.formatAmount(mainQuantity));
                    // With a stored value of 5 and a server value of 3, the stored value is
                    // larger, so colorNegativeStock is used.
                    editText__quantity3.setTextColor(getQuantityColor(stockItem.quantityAvailable,mainQuantity));
                }
            }
        }

        LinearLayout linearLayout__quantity4 = (LinearLayout) findViewById(R.id.linearLayout__quantity4);
        if (linearLayout__quantity4 != null) {
            if (settings.getRoleName().equalsIgnoreCase("Vanseller")) {
                linearLayout__quantity4.setVisibility(View.GONE);
            }
            else {
                linearLayout__quantity4.setVisibility(View.VISIBLE);

                TextView editText__quantity4 = findViewById(R.id.editText__quantity4);
                if (editText__quantity4 != null) {
                    editText__quantity4.setText(AppUtils.formatAmount(secondaryQuantity));
                    editText__quantity4.setTextColor(getQuantityColor(stockItem.quantityAvailableMg,secondaryQuantity));
                }
            }
        }
    }

    /**
     * BigDecimal.compareTo ignores scale, so 5.0 and 5.00 count as equal and get colorEqualStock.
     * An actual value greater than stock gives colorNegativeStock, and any smaller actual value
     * gives colorPositiveStock.
     */
    private int getQuantityColor(BigDecimal actual, BigDecimal stock) {
        if (actual.compareTo(stock) == 0) {
            return ResourcesCompat.getColor(getResources(), R.color.colorEqualStock, null);
        }
        else if (actual.compareTo(stock) > 0) {
            return ResourcesCompat.getColor(getResources(), R.color.colorNegativeStock, null);
        }
        else
            return ResourcesCompat.getColor(getResources(), R.color.colorPositiveStock, null);
    }

    private void handleStockResponse (String response) {

        // not 0, so an unreadable response is not taken as success
        int result = -1;
        String errorMessage = "";
        String json = "";

        // Closing the dialog before parsing ensures it goes away even when the JSON or XML turns
        // out unreadable.
        progressDialog.dismiss();

        try {
            // The envelope must carry "result", "msg" and "data". A missing key throws, shows the
            // message and leaves result at -1, so the XML step is skipped.
            JSONObject input = new JSONObject(response);

            result = input.getInt("result");
            errorMessage = input.getString("msg");
            json = input.getString("data");
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }

        // Only result 0 counts as success; any other value shows the server's "msg" text.
        if (result == 0) {
            // Connect DOM with XML -------------------------------------------
            DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();

            try {
                DocumentBuilder builder = parserFactory.newDocumentBuilder();
                // "data" holds a whole XML document as a string, which is parsed through a
                // StringReader.
                org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(json)));

                Element root = doc.getDocumentElement();

                // Modify DB data --------------------------------------
                NodeList elements = root.getChildNodes();

                for (int a = 0; a < elements.getLength(); a++) {
                    Node node = elements.item(a);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Summary summary = new Summary();

                        Element elementTowar = (Element) node;

                        summary.productCode = elementTowar.getAttribute("ID_TOWARU");
                        summary.symbol = elementTowar.getAttribute("SYMBOL");
                        summary.quantity = AppUtils.parseDecimal(elementTowar.getAttribute("ILOSC"));
                        summary.reservedQuantity = AppUtils.parseDecimal(elementTowar.getAttribute("ILOSC_ZAREZERWOWANA"));

                        // The database row is matched by the "SYMBOL" attribute and stamped with
                        // the current date.
                        DatabaseAdapter.getInstance().updateStockBySymbol(summary.symbol,summary.quantity,AppUtils.currentDate());

                        // Both server rows receive the same "ILOSC" value. When several elements
                        // are present, the last one processed is what stays on screen.
                        this.mainQuantity = summary.quantity;
                        this.secondaryQuantity = summary.quantity;

                        // Redrawing inside the loop shows each element's value as soon as it is
                        // applied.
                        populateViews();
                    }
                }
            } catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else {
            AppUtils.showErrorAlert(this, errorMessage);
        }
    }
}
