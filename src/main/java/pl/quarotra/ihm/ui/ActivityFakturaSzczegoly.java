/*
 * Shows one invoice fetched from the server by the key in the "ALT_KEY_FAK" extra. onCreate builds
 * the views and an empty InvoiceDetails, then LoadInvoice sends a GET through Volley while a
 * non-cancellable progress dialog is up. The JSON reply carries an XML document in its data field;
 * handleInvoiceResponse copies the FAKTURA root's attributes and its POZ line elements into the
 * shared invoice object and repaints through populateViews, which onResume also calls. The invoice
 * is fetched only in onCreate, so a later resume redisplays the held data without a new request.
 */
package pl.quarotra.ihm.ui;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.adapters.RecordListAdapter;
import app.core.AppUtils;
import app.core.ServerConfig;
import app.main.ui.BarcodeActivity;
import network.ApiUrls;
import network.ErrorReporter;
import app.sales.model.InvoiceDetails;
import app.sales.model.Product;

import pl.quarotra.ihm.R;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityFakturaSzczegoly extends BarcodeActivity {

    /**
     * Volley queue for the invoice request; created in onCreate and stopped in onDestroy.
     */
    RequestQueue requestQueue;
    /**
     * Filled in place by handleInvoiceResponse and read by populateViews; its lines list is
     * cleared before each refill.
     */
    private InvoiceDetails invoice;
    /**
     * Stays empty when the intent has no extras; otherwise it holds the extra's value, which is
     * null if the bundle lacks that key.
     */
    private String invoiceKey = "";
    private ListView itemsList;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faktura_szczegoly);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            invoiceKey = extras.getString("ALT_KEY_FAK");
        }
        // initViews must come before LoadInvoice, which shows the progressDialog created there.
        initViews();
        invoice = new InvoiceDetails();
        requestQueue = Volley.newRequestQueue(this);
        LoadInvoice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first pass usually runs before the response arrives and shows an empty InvoiceDetails;
        // handleInvoiceResponse fills it in and calls this again.
        populateViews();
        itemsList.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onCloseClicked(View view) {
        finishScreen();
    }

    private void LoadInvoice() {
        // The dialog cannot be cancelled by the user; handleInvoiceResponse, showError or the catch
        // below dismisses it.
        progressDialog.show();
        try {
            // The invoice key goes into the request URL, so the GET carries no body.
            String urlString = ApiUrls.invoiceUrl(invoiceKey);
            StringRequest request = new StringRequest(Request.Method.GET, urlString, this::handleInvoiceResponse, this::onRequestError);
            requestQueue.add(request);
        } catch (Exception e) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    /**
     * Rebinds the line list with a new adapter and writes each header field; every TextView is
     * null-checked, so a layout without one of these ids is tolerated. With no NIP the label trims
     * to "NIP:", and with only the first address line set the joining space is trimmed off.
     */
    private void populateViews() {
        RecordListAdapter adapter = new RecordListAdapter(this, invoice.lines);
        itemsList.setAdapter(adapter);
        TextView v = findViewById(R.id.textview_number);
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(invoice.customerFullName));
        }
        v = findViewById(R.id.textview_name);
        if (v != null) {
            v.setText((AppUtils.nullToEmpty(invoice.addressLine1) + " " + AppUtils.nullToEmpty(invoice.addressLine2)).trim());
        }
        v = findViewById(R.id.textview_nip);
        if (v != null) {
            v.setText(("NIP: " + AppUtils.nullToEmpty(invoice.customerNip)).trim());
        }
        v = findViewById(R.id.textview_phone);
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(invoice.invoiceName));
        }
        v = findViewById(R.id.textview_issue_date);
        if (v != null) {
            v.setText(AppUtils.formatDate(invoice.issueDate));
        }
        v = findViewById(R.id.textview_due_date);
        if (v != null) {
            v.setText(AppUtils.formatDate(invoice.saleDate));
        }
        v = findViewById(R.id.textview_payment_type);
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(invoice.paymentMethod));
        }
        v = findViewById(R.id.textview_net_value);
        if (v != null) {
            v.setText(AppUtils.formatMoney(invoice.totalGross));
        }
        v = findViewById(R.id.textview_gross_value);
        if (v != null) {
            v.setText(AppUtils.formatMoney(invoice.paidAmount));
        }
        v = findViewById(R.id.textview_payment_date);
        if (v != null) {
            v.setText(AppUtils.formatDate(invoice.dueDate));
        }
        v = findViewById(R.id.textview_description);
        if (v != null) {
            v.setText(AppUtils.nullToEmpty(invoice.note));
        }
    }

    private void showError(String errorMessage) {
        // Dismissing first keeps a network failure from leaving the screen blocked behind the
        // dialog.
        progressDialog.dismiss();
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

    private void onRequestError(VolleyError error) {
        showError(error.getMessage());
    }

    private void finishScreen() {
        // The keyboard is hidden before finish so it does not stay open over the previous screen.
        super.hideKeyboard();
        finish();
    }

    /**
     * Volley delivers this on the main thread once the GET succeeds at HTTP level; the progress
     * dialog is dismissed first whatever the content.
     */
    private void handleInvoiceResponse(String response) {
        progressDialog.dismiss();
        String data = "";
        String msg = "";
        // not 0, so an unreadable response is not taken as success
        int result = -1;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            result = jsonResponse.getInt("result");
            msg = jsonResponse.getString("msg");
            data = jsonResponse.getString("data");
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
        // Only result 0 parses data; otherwise msg is shown, and populateViews still runs at the
        // end so the screen shows whatever invoice already holds.
        if (result == 0) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                try {
                    // Makes the parser reject any document with a DOCTYPE declaration, so no DTD
                    // or entity definitions from the response are processed.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // not every parser supports this feature
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(data));
                org.w3c.dom.Document document = db.parse(is);
                Element root = document.getDocumentElement();
                // Any other root element leaves invoice untouched and raises no alert.
                if (root.getNodeName().compareTo("FAKTURA") == 0) {
                    // DOM getAttribute returns an empty string for a missing attribute, so absent
                    // fields become empty text rather than null before any parsing helper sees
                    // them.
                    invoice.invoiceKey = root.getAttribute("ALT_KEY_FAK");
                    invoice.customerFullName = root.getAttribute("KTH_NAZWA_PELNA");
                    invoice.customerNip = root.getAttribute("NIP");
                    invoice.addressLine1 = root.getAttribute("ADRES_1");
                    invoice.addressLine2 = root.getAttribute("ADRES_2");
                    invoice.invoiceName = root.getAttribute("NAZWA_FAKTURY");
                    invoice.issueDate = AppUtils.parseDateTime(root.getAttribute("DATA_WYSTAWIENIA"));
                    invoice.saleDate = AppUtils.parseDateTime(root.getAttribute("DATA_SPRZEDAZY"));
                    invoice.paymentMethod = root.getAttribute("NAZWA_PLATNOSCI");
                    invoice.totalGross = AppUtils.parseDecimal(root.getAttribute("WARTOSC_BRUTTO"));
                    invoice.paidAmount = AppUtils.parseDecimal(root.getAttribute("ZAPLACONO"));
                    invoice.dueDate = AppUtils.parseDateTime(root.getAttribute("TERMIN_PLATNOSCI"));
                    invoice.note = root.getAttribute("KOMENTARZ");
                    // Clearing first makes a repeated response replace the lines instead of
                    // appending to them.
                    invoice.lines.clear();
                    // getElementsByTagName matches POZ elements at any depth below the root, in
                    // document order.
                    NodeList nodeList = root.getElementsByTagName("POZ");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        Product entry = new Product();
                        entry.lineNumber = AppUtils.parseIntOrZero(element.getAttribute("LP"));
                        entry.productCode = element.getAttribute("ID_TOWARU");
                        entry.productName = element.getAttribute("NAZWA_TOWARU");
                        entry.symbol = element.getAttribute("SYMBOL_TOWARU");
                        entry.barcode = element.getAttribute("KOD_KRESKOWY");
                        entry.quantity = AppUtils.parseDecimal(element.getAttribute("ILOSC"));
                        entry.price = AppUtils.parseDecimal(element.getAttribute("CENA"));
                        entry.discount = AppUtils.parseDecimal(element.getAttribute("UPUST"));
                        entry.value = AppUtils.parseDecimal(element.getAttribute("WARTOSC"));
                        invoice.lines.add(entry);
                    }
                }
            } catch (Exception e) {
                // A parse failure shows an alert; fields assigned before the failure keep their
                // new values and are displayed.
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        } else {
            AppUtils.showErrorAlert(this, msg);
        }
        populateViews();
    }

    private void initViews() {
        // The progress dialog is only created here; LoadInvoice shows it and the response or error
        // handlers dismiss it.
        progressDialog = new ProgressDialog(this, R.style.AppProgressDialog);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ServerConfig.queryInProgressMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        itemsList = (ListView) findViewById(R.id.listview);

        ImageView backButton = findViewById(R.id.imageview_back);
        backButton.setOnClickListener(this::onBackClicked);
        MaterialButton closeButton = findViewById(R.id.button_close);
        // The close button is optional in the layout; without it the back arrow is the only way
        // out.
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }
    }
}
