/*
 * Shows the sale history of one product for one customer, fetched from a server. onCreate reads
 * the two ids from the intent extras, wires the views, creates the record list, preferences and
 * Volley queue, then calls fetchRecords. That method queues a GET built from the ids and the
 * history-months preference. parseResponse unpacks the JSON reply, turns the XML inside it into
 * SaleLine records sorted newest first, and hands off to applyFilter. records holds the full
 * parsed set and filterText the current search text, and applyFilter rebuilds the visible list
 * from both whenever either changes.
 */
package pl.quarotra.ihm.ui;

import app.adapters.TransactionListAdapter;
import network.ApiUrls;
import network.ErrorReporter;
import app.main.ui.BarcodeActivity;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.ServerConfig;
import app.sales.model.SaleLine;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityTowaryHistoria extends BarcodeActivity {

    /**
     * Supplies the history-months value for the request URL; it is created in onCreate before
     * fetchRecords reads it.
     */
    AppPreferences settings;
    /**
     * Created in onCreate and stopped in onDestroy, so requests live only as long as the screen.
     */
    RequestQueue requestQueue;

    /**
     * Read from the extras in onCreate; it stays null when the intent has no extras, and is passed
     * as is to ApiUrls.productHistoryUrl.
     */
    private String customerId;
    private String productId;

    /**
     * Full, unfiltered result of the last parse, holding only SaleLine objects; parseResponse and
     * showError clear it, and applyFilter reads it without changing it.
     */
    private List records;
    private TransactionListAdapter adapter;

    private TextView emptyView;
    private LinearLayout contentLayout;
    private ListView listView;

    /**
     * Set to an empty string in setupViews, then replaced on each keystroke in the filter field.
     */
    private String filterText;

    private ProgressDialog progressDialog;

    /**
     * Rebuilds the shown list from records on every call. An empty filter keeps every record;
     * otherwise it keeps a case-insensitive literal substring match on documentName or customerName.
     * Quoting makes regex characters literal, so "a.b" matches only "a.b". An empty result hides
     * the list and shows the empty text instead.
     */
    private void applyFilter() {
        boolean noFilter = (TextUtils.isEmpty(this.filterText));

        List filteredRecords = new ArrayList();
        for (SaleLine record : (List<SaleLine>) records)
            if (noFilter || Pattern.compile(Pattern.quote(this.filterText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(record.documentName).find() || Pattern.compile(Pattern.quote(this.filterText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(record.customerName).find())
                filteredRecords.add(record);

        if (filteredRecords.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("Brak danych");
            contentLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            // A fresh adapter over the filtered copy is set on each call, so the list always
            // mirrors the latest filter.
            adapter = new TransactionListAdapter(this, filteredRecords);
            listView.setAdapter(adapter);
        }

    }

    /**
     * Expects JSON with an integer result, a msg string and a data string; result 0 means data is
     * XML whose root element's child elements each describe one sale line in their attributes. Any
     * other result shows msg in an alert. Every path ends by dismissing the dialog and calling
     * applyFilter, so the screen always leaves the loading state.
     */
    private void parseResponse(String responseText) {
        // not 0, so an unreadable response is not taken as success
        int result = -1;
        String message = "";
        String xml = "";

        // Clearing first means a failed or non-zero reply ends with an empty list and the empty
        // text rather than stale rows.
        this.records.clear();

        try {
            JSONObject json = new JSONObject(responseText);

            // If the JSON cannot be read, result keeps its initial -1, so no XML is parsed.
            result = json.getInt("result");
            message = json.getString("msg");
            xml = json.getString("data");
        } catch (Exception e) {
            this.progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }

        if (result == 0) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so external entities are never resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // the platform parser does not support this feature
            }
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(new InputSource(new StringReader(xml)));
                Element rootElement = document.getDocumentElement();
                NodeList nodes = rootElement.getChildNodes();
                int i;
                for (i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    // Text and comment nodes between elements are skipped.
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element)node;

                        SaleLine saleRecord = new SaleLine();

                        saleRecord.saleDate = AppUtils.parseDateTime(element.getAttribute("DATA_WYDANIA"));

                        // DOM getAttribute returns an empty string for a missing attribute, so
                        // these text fields are never null and applyFilter can match documentName
                        // and customerName without a null check.
                        saleRecord.documentKey = element.getAttribute("ALT_DOK_MAG");
                        saleRecord.documentName = element.getAttribute("DOKUMENT");

                        saleRecord.auxiliaryNumber = element.getAttribute("NR_POMOCNICZY");
                        saleRecord.invoiceKey = element.getAttribute("ALT_KEY_FAK");
                        saleRecord.relatedDocument = element.getAttribute("DOKUMENT_ZWIAZANY");

                        // Numeric attributes go through AppUtils.parseDecimal; dates above go
                        // through AppUtils.parseDateTime.
                        saleRecord.quantity = AppUtils.parseDecimal(element.getAttribute("ILOSC"));
                        saleRecord.discount = AppUtils.parseDecimal(element.getAttribute("UPUST"));
                        saleRecord.price = AppUtils.parseDecimal(element.getAttribute("CENA"));

                        saleRecord.discountedPrice = AppUtils.parseDecimal(element.getAttribute("CENA_PO_UPUSCIE"));
                        saleRecord.purchasePrice = AppUtils.parseDecimal(element.getAttribute("CENA_ZAKUPU"));
                        saleRecord.grossPrice = AppUtils.parseDecimal(element.getAttribute("CENA_BRUTTO"));
                        saleRecord.discountedGrossPrice = AppUtils.parseDecimal(element.getAttribute("CENA_BRUTTO_PO_UPUSCIE"));

                        saleRecord.customerExternalId = element.getAttribute("ID_KONTRAHENTA");
                        saleRecord.customerSymbol = element.getAttribute("SYMBOL_ODB");
                        saleRecord.customerShortName = element.getAttribute("SKROT_ODB");
                        saleRecord.customerName = element.getAttribute("NAZWA_ODB");

                        this.records.add(saleRecord);
                    }

                    // Orders records newest saleDate first by way of compareByDateDesc.
                    this.records.sort((Comparator<SaleLine>) (a, b) -> ActivityTowaryHistoria.compareByDateDesc(a, b));
                }
            } catch (Exception e) {
                // On an XML failure the rows added before the error stay in records and are still
                // shown by applyFilter below.
                this.progressDialog.dismiss();
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else {
            this.progressDialog.dismiss();
            AppUtils.showErrorAlert(this, message);
        }

        this.progressDialog.dismiss();
        applyFilter();
    }

    /**
     * Must run before fetchRecords, which shows the progress dialog created here.
     */
    private void setupViews() {
        this.filterText = "";

        this.progressDialog = new ProgressDialog(this, 2132018294);
        // Not cancelable and ignoring outside taps, so the user waits until a response or error
        // dismisses it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(ServerConfig.queryInProgressMessage);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);

        ((ImageView)findViewById(2131362105)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ActivityTowaryHistoria.this.onCloseClicked(v); }
        });
        EditText filterEditText = findViewById(2131362037);
        filterEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every text change stores the text and refilters at once, with no delay.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ActivityTowaryHistoria.this.filterText = s.toString();
                ActivityTowaryHistoria.this.applyFilter();
            }
            public void afterTextChanged(Editable s) {}
        });
        this.emptyView = (TextView)findViewById(2131362401);
        this.contentLayout = (LinearLayout)findViewById(2131362123);
        this.listView = (ListView)findViewById(2131362140);
    }

    /**
     * The arguments are swapped against natural order: if left is earlier than right,
     * right.compareTo(left) is positive, so left sorts after right and the newest line comes
     * first.
     */
    private static int compareByDateDesc(SaleLine left, SaleLine right) {
        return right.saleDate.compareTo(left.saleDate);
    }

    private void onCloseClicked(View view) {
        closeActivity();
    }

    /**
     * Passes the Volley error message on; when it is null or empty, showError falls back to the
     * generic query error text.
     */
    private void onRequestError(VolleyError error) {
        showError(error.getMessage());
    }

    /**
     * The dialog is shown before the request is queued, and parseResponse, showError or the catch
     * below dismisses it.
     */
    private void fetchRecords() {
        progressDialog.show();

        try {
            String url = ApiUrls.productHistoryUrl(this.customerId, this.productId, Integer.toString(this.settings.getHistoryMonths()));
            StringRequest stringRequest;

            stringRequest = new StringRequest(
                    Request.Method.GET, url,
                    response -> parseResponse(response),
                    error -> onRequestError(error));

            requestQueue.add(stringRequest);
        } catch (Exception e) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    /**
     * Dismisses the dialog and clears the list so the empty text shows. A non-empty message is
     * sent to ErrorReporter; a null or empty one shows ServerConfig.queryErrorMessage instead. If
     * reporting throws, that exception's message is shown in an alert.
     */
    private void showError(String errorMessage) {
        progressDialog.dismiss();

        records.clear();
        applyFilter();

        if (!TextUtils.isEmpty(errorMessage)) {
            try {
                ErrorReporter.report(this, getLocalClassName(), errorMessage);
            } catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
    }

    /**
     * Hides the soft keyboard before finishing so it does not stay open over the previous screen.
     */
    private void closeActivity() {
        hideKeyboard();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131558443);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.customerId = extras.getString("ID_KONTRAHENTA");
            this.productId = extras.getString("ID_TOWARU");
        }

        // Views and the dialog are set up before the request, and records and settings are created
        // before fetchRecords, because the URL and the later parse depend on them.
        setupViews();

        this.records = new ArrayList();

        this.settings = new AppPreferences(this);

        requestQueue = Volley.newRequestQueue(this);
        fetchRecords();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue after the screen is destroyed means no further queued requests are
        // dispatched for it.
        requestQueue.stop();
    }

}
