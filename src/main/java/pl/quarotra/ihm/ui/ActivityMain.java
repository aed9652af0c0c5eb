/*
 * Serves as the app's home screen. It wires the menu buttons, shows a header with a config value
 * and the user id, and sends each button either to another activity or to a confirmation dialog
 * that starts a network or database operation. On every resume it rebuilds the buttons, starts an
 * update check, opens the logon screen (request code 1) when the database file or its config table
 * is absent, and starts CommunicationService if it is not already running. Document sending and
 * stock download use the shared Volley queue and the shared progress dialog, whose callbacks
 * dismiss it. Database upload goes through DatabaseUploadTask and reports back through onResult.
 */
package pl.quarotra.ihm.ui;


import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.OrderManager;
import app.core.ServerConfig;
import app.core.UpdateChecker;
import app.core.UpdateListener;

import app.database.DatabaseAdapter;
import app.database.TuraDatabase;

import network.ApiUrls;
import network.ErrorReporter;

import app.main.ui.BarcodeActivity;
import app.main.ui.DatabaseUploadTask;

import app.sales.model.Summary;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.quarotra.ihm.CommunicationService;
import pl.quarotra.ihm.R;

/**
 * Implements UpdateListener so that onResult can receive results keyed by task name. The activity
 * is passed as the second constructor argument to the UpdateChecker in startInfo and to
 * DatabaseUploadTask in sendDatabase, and onResult handles names containing "UpdateChecker" and
 * "DatabaseUploadTask".
 */
public class ActivityMain extends BarcodeActivity  implements UpdateListener {

    /**
     * Read on every resume for the user id shown in the header and for the role name that decides
     * which buttons are visible.
     */
    private AppPreferences settings;
    /**
     * Created once in onCreate and stopped in onDestroy. sendDocuments and downloadStock add their
     * requests here.
     */
    RequestQueue requestQueue;
    private TextView header;
    private TextView headerInfo;
    private Button btnDownloadDatabase;

    /**
     * Shared by sendDocuments and downloadStock; each of their success, error and exception paths
     * ends with a dismiss.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Uprawnienia
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        settings = new AppPreferences(this);
        // Volley.newRequestQueue starts the queue's dispatcher threads right away, so the queue is
        // usable as soon as onCreate returns.
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters. setupButtons assigns header, headerInfo and btnDownloadDatabase, which
        // startInfo and onResult write to. It runs on every resume, so role-based button
        // visibility follows the current settings after returning from another screen.
        setupButtons();
        startInfo();
        // Runs after startInfo, so when no database is present the header already shows "---"
        // behind the logon screen.
        startLogonIfNeeded();
        startServiceIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads that Volley.newRequestQueue started for this activity's
        // queue.
        requestQueue.stop();
    }

    /**
     * Dispatches on substrings of the task name; a name containing both substrings would run both
     * blocks. For the update check, an empty or null result hides the button with INVISIBLE, which
     * keeps its space in the layout; any other text becomes the button's label. For the upload, an
     * empty result counts as success.
     */
    @Override
    public void onResult(String task, String result){
        // Only the checker started in startInfo passes this activity as its second argument;
        // offerUpdate passes null there, so its outcome does not come back here.
        if(task.contains("UpdateChecker")) {
            if(TextUtils.isEmpty(result)) {
                btnDownloadDatabase.setVisibility(View.INVISIBLE);
            }
            else {
                btnDownloadDatabase.setText(result);
                btnDownloadDatabase.setVisibility(View.VISIBLE);
            }
        }

        if(task.contains("DatabaseUploadTask")) {
            if (!result.isEmpty())
                AppUtils.showErrorAlert(this, result);
            else
                startLogonIfNeeded();
        }

    }

    /**
     * Called on every resume. It refreshes the header from the database and settings and asks
     * UpdateChecker whether to offer the download button.
     */
    private void startInfo() {
        new UpdateChecker(this, this, false).start();
        String sKontrahent;
        if (AppUtils.hasConfigTable()) {
            // Initialises the adapter before getInstance is read, because this can run before any
            // other database use in the activity.
            DatabaseAdapter.initializeInstance(this);
            TuraDatabase tura = DatabaseAdapter.getInstance();
            sKontrahent = tura.getConfigValue("KONTRAHENT_NAZWA_PELNA");
        } else {
            // Placeholder header text used when the config table is absent; startLogonIfNeeded
            // then opens the logon screen in the same resume.
            sKontrahent = "---";
        }
        header.setText(sKontrahent);
        headerInfo.setText(settings.getUserId());
    }

    /**
     * Called from onResume, after a successful upload and after deleteDatabase. Request code 1
     * links it to onActivityResult, where a cancelled logon closes this activity.
     */
    private void startLogonIfNeeded() {
        if (!AppUtils.databaseFileExists() || !AppUtils.hasConfigTable()) {
            Intent intent = new Intent(this, ActivityLogon.class);
            this.startActivityForResult(intent, 1);
        }
    }

    private void startServiceIfNeeded() {
        // Checked first so that each resume does not call startService again while the service is
        // already running.
        if (!isServiceRunning(CommunicationService.class)) {
            startService(new Intent(this, CommunicationService.class));
        }
    }

    /**
     * Bound to btnDownloadDatabase, whose label comes from the update check result in onResult.
     */
    private void onUpdateClick(View view) {
        offerUpdate();
    }

    /**
     * Returns true only when the confirmation dialog is shown, so the framework treats the long
     * press as consumed only in that case.
     */
    private boolean onDeleteDatabaseLongClick(View view) {
        return confirmDeleteDatabase();
    }



    private void onContractorsClick(View v)
    {
        openContractors();
    }

    private void onOrdersClick(View v)
    {
        openOrders();
    }

    private void onDocumentsClick(View v)
    {
        openDocuments();
    }

    private void onGoodsClick(View v)
    {
        openGoods();
    }

    private void onDownloadGoodsClick(View v)
    {
        confirmDownloadGoods();
    }

    private void onSendDocumentsClick(View v)
    {
        confirmSendDocuments();
    }

    private void onSettingsClick(View v)
    {
        openSettings();
    }

    /**
     * Runs on every resume. setOnClickListener replaces any earlier listener, so repeated calls do
     * not stack handlers. Buttons missing from the layout are skipped, except btnDownloadDatabase,
     * which is used without a check.
     */
    private void setupButtons() {

        // Kept across resumes, so a request still in flight dismisses the dialog that is showing.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this,  R.style.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox);
        // Not cancelable by back or touch, so it stays on screen until a response, error or
        // exception path dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ServerConfig.queryInProgressMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        header = (TextView) findViewById(R.id.toolbar_title);
        headerInfo = (TextView) findViewById(R.id.toolbar_subtitle);

        btnDownloadDatabase = findViewById(R.id.btnDownloadDatabase);
        btnDownloadDatabase.setOnClickListener(this::onUpdateClick);

        Button btnContractors = (Button)this.findViewById(R.id.btn_contractors);
        if(btnContractors != null) {
            btnContractors.setOnClickListener(this::onContractorsClick);
        }

        Button btnOrders = (Button)this.findViewById(R.id.btn_orders);
        if(btnOrders != null) {
            btnOrders.setOnClickListener(this::onOrdersClick);
            // Role names are compared ignoring case. For example, "vanseller" hides orders but
            // keeps documents, "PRESELLER" hides documents but keeps orders, and any other role
            // shows both.
            if(settings.getRoleName().equalsIgnoreCase("Vanseller"))
                btnOrders.setVisibility(View.GONE);
            else
                btnOrders.setVisibility(View.VISIBLE);
        }

        Button btnDocuments = (Button)this.findViewById(R.id.btn_documents);
        if(btnDocuments != null) {
            btnDocuments.setOnClickListener(this::onDocumentsClick);
            if(settings.getRoleName().equalsIgnoreCase("Preseller"))
                btnDocuments.setVisibility(View.GONE);
            else
                btnDocuments.setVisibility(View.VISIBLE);
        }

        Button btnGoods = (Button)this.findViewById(R.id.btn_goods);
        if(btnGoods != null) {
            btnGoods.setOnClickListener(this::onGoodsClick);
        }

        Button btnDownloadGoods = (Button)this.findViewById(R.id.btn_download_goods);
        if(btnDownloadGoods != null) {
            btnDownloadGoods.setOnClickListener(this::onDownloadGoodsClick);
        }

        Button btnSendDocuments = (Button)this.findViewById(R.id.btn_send_documents);
        if(btnSendDocuments != null) {
            btnSendDocuments.setOnClickListener(this::onSendDocumentsClick);
        }

        Button btnSettings = (Button)this.findViewById(R.id.btn_settings);
        if(btnSettings != null) {
            btnSettings.setOnClickListener(this::onSettingsClick);
        }

        Button btnCloseTurn = (Button)this.findViewById(R.id.btn_close_turn);
        if (btnCloseTurn != null) {
            // A short press goes to the close-turn check; a long press offers to delete the
            // database.
            btnCloseTurn.setOnClickListener(this::onCloseTurnClick);
            btnCloseTurn.setOnLongClickListener(this::onDeleteDatabaseLongClick);
        }
    }

    /**
     * Returns true as soon as a running service has the same class name as serviceClass. The
     * do-while tests hasNext before each comparison, so an empty list returns false without
     * calling next.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE stops the returned list from being truncated before the match is
        // found.
        Iterator iterator = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();

        do {
            if(!iterator.hasNext()) {
                return false;
            }
        } while(!serviceClass.getName().equals(((ActivityManager.RunningServiceInfo)iterator.next()).service.getClassName()));

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancelled logon (request code 1) closes the home screen. Any other result falls
        // through, and onResume, which runs after this callback, refreshes the header and buttons.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            super.hideKeyboard();
            finish();
        }
    }

    private void openContractors() {
        Intent intent = new Intent(this, ActivityKontrahenci.class);
        this.startActivity(intent);
    }

    private void openOrders() {
        Intent intent = new Intent(this, ActivityZamowienia.class);
        this.startActivity(intent);
    }

    private void openDocuments() {
        Intent intent = new Intent(this, ActivityDokumenty.class);
        this.startActivity(intent);
    }

    private void openGoods() {
        Intent intent = new Intent(this, ActivityTowary.class);
        this.startActivity(intent);

    }

    private void openSettings() {
        Intent intent = new Intent(this, ActivityUstawienia.class);
        this.startActivity(intent);

    }

    /**
     * Starts a second checker with null as its second argument and true as its third. Unlike the
     * one in startInfo, its outcome is not delivered to onResult.
     */
    private void offerUpdate() {
        UpdateChecker updateChecker = new UpdateChecker(this, null, true);
        updateChecker.start();

    }

    /**
     * Builds the shared alert layout (txt_dialog, btn_yes, btn_no) in the same way as the other
     * confirm methods. Yes runs downloadStock, which only queues a request, and then closes the
     * dialog.
     */
    private void confirmDownloadGoods()
    {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert);

        View.OnClickListener btnYesOnClickListener = v -> {
            downloadStock();
            dialog.dismiss();
        };

        View.OnClickListener btnNoOnClickListener = v -> dialog.dismiss();

        TextView title = dialog.findViewById(R.id.txt_dialog);
        title.setText("Czy chcesz pobrać bazę towarową?");

        Button btnYes = dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(btnYesOnClickListener);

        Button btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(btnNoOnClickListener);

        AppUtils.showDialogFullWidth(this, dialog);

    }

    /**
     * Same dialog pattern as confirmDownloadGoods. Yes runs sendDocuments, which shows the
     * progress dialog and queues a POST.
     */
    private void confirmSendDocuments()
    {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert);

        View.OnClickListener btnYesOnClickListener = v -> {
            sendDocuments();
            dialog.dismiss();
        };

        View.OnClickListener btnNoOnClickListener = v -> dialog.dismiss();

        TextView title = dialog.findViewById(R.id.txt_dialog);
        title.setText("Czy chcesz wysłać zatwierdzone dokumenty?");

        Button btnYes = dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(btnYesOnClickListener);

        Button btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(btnNoOnClickListener);

        AppUtils.showDialogFullWidth(this, dialog);

    }

    /**
     * Checks the file first and then the config table, each with its own alert. The delete dialog
     * is shown only when both exist, and only then does it return true.
     */
    private boolean confirmDeleteDatabase()
    {
        if (!AppUtils.databaseFileExists()) {
            AppUtils.showErrorAlert(this, "Baza danych tury nie istnieje!");
            return false;
        } else if (!AppUtils.hasConfigTable()) {
            AppUtils.showErrorAlert(this, "Baza danych tury jest pusta!");
            return false;
        } else {
            Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.alert);

            View.OnClickListener btnYesOnClickListener = v -> {
                deleteDatabase();
                dialog.dismiss();
            };

            View.OnClickListener btnNoOnClickListener = v -> dialog.dismiss();

            TextView title = dialog.findViewById(R.id.txt_dialog);
            title.setText("Czy chcesz usunąć bazę danych?");

            Button btnYes = dialog.findViewById(R.id.btn_yes);
            btnYes.setOnClickListener(btnYesOnClickListener);

            Button btnNo = dialog.findViewById(R.id.btn_no);
            btnNo.setOnClickListener(btnNoOnClickListener);

            AppUtils.showDialogFullWidth(this, dialog);
            return true;
        }
    }

    private void onCloseTurnClick(View v)
    {
        confirmCloseTurn();
    }


    /**
     * Three gates in order: the database file exists, the config table exists, and
     * OrderManager.checkDatabase returns true. The upload dialog appears only after all three
     * pass.
     */
    private void confirmCloseTurn()
    {
        if (!AppUtils.databaseFileExists()) {
            AppUtils.showErrorAlert(this, "Baza danych tury nie istnieje!");
            return ;
        } else if (!AppUtils.hasConfigTable()) {
            AppUtils.showErrorAlert(this, "Baza danych tury jest pusta!");
            return ;
        }
        else {
            OrderManager orderManager = new OrderManager();
            boolean success = orderManager.checkDatabase(this);
            if (!success)
                AppUtils.showErrorAlert(this, "Zamknięcie tury nie może zostać zrealizowane, istnieją niezatwierdzone dokumenty!");
            else {
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.alert);

                View.OnClickListener btnYesOnClickListener = v -> {
                    // Yes starts the database upload; its outcome comes back through onResult
                    // under "DatabaseUploadTask".
                    sendDatabase();
                    dialog.dismiss();
                };

                View.OnClickListener btnNoOnClickListener = v -> dialog.dismiss();

                TextView title = dialog.findViewById(R.id.txt_dialog);
                title.setText("Czy chcesz wysłać bazę danych?");

                Button btnYes = dialog.findViewById(R.id.btn_yes);
                btnYes.setOnClickListener(btnYesOnClickListener);

                Button btnNo = dialog.findViewById(R.id.btn_no);
                btnNo.setOnClickListener(btnNoOnClickListener);

                AppUtils.showDialogFullWidth(this, dialog);
            }

        }
    }

    /**
     * Public and taking a View, which is the form a layout onClick attribute calls; setupButtons
     * does not wire it. It shows a fixed info text.
     */
    public void AktualnaWersja(View v) {
        AppUtils.showInfoAlert(this, "iMH\nwersja: 44 (2025.02.11)");
    }

    private void deleteDatabase()
    {
        try {
            // Closes the database before deleting its file. startLogonIfNeeded then finds the file
            // gone and opens the logon screen.
            DatabaseAdapter.getInstance().closeDatabase(true);
            AppUtils.deleteDatabaseFile();
            startLogonIfNeeded();
        }
        catch (Exception ex) {
            // Any exception from closing, deleting or starting logon is shown as an error alert
            // with its message.
            AppUtils.showErrorAlert(this, ex.getMessage());
        }
    }

    /**
     * Closes the database and hands the upload URL and the echo service URL, in that order, to
     * DatabaseUploadTask. Only exceptions thrown while starting are caught here; the result
     * arrives through onResult.
     */
    private void sendDatabase()
    {
        try {
            DatabaseAdapter tura = DatabaseAdapter.getInstance();
            tura.closeDatabase(true);

            String[] params = new String[]{
                    ApiUrls.databaseUploadUrl(),
                    ApiUrls.serviceUrl("echo")

            };

            DatabaseUploadTask asyncTask = new DatabaseUploadTask(this, this);
            asyncTask.startWith(params);

        }
        catch (Exception ex) {
            AppUtils.showErrorAlert(this, ex.getMessage());
        }
    }


    /**
     * The progress dialog is shown before the try so that every path ends with a dismiss: empty
     * XML, a thrown exception, the response handler and the error handler. buildImportXml(0)
     * returning null or an empty string means there is nothing to send, and no request is made.
     */
    private void sendDocuments()
    {
        progressDialog.show();
        try {
            TuraDatabase tura = DatabaseAdapter.getInstance();
            String xml = tura.buildImportXml(0);
            if (TextUtils.isEmpty(xml)) {
                progressDialog.dismiss();
                AppUtils.showInfoAlert(this, "Brak dokumentów do wysłania");
            }
            else {
                String apiUrl = ApiUrls.importUrl();
                // Volley delivers both callbacks on the main thread. tura is captured so that
                // markDocumentsSent runs on the same database object the XML came from.
                StringRequest request = new StringRequest(Request.Method.POST, apiUrl, response -> {
                    handleSendResponse(response, tura);
                }, error -> {
                    progressDialogDismissAndShow(error.getMessage());
                }) {
                    @Override
                    public Map getParams() {
                        Map params = new HashMap();
                        params.put("parametry", xml);
                        return params;
                    }
                };

                requestQueue.add(request);
            }
        }
        catch (Exception ex) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, ex.getMessage());
        }
    }


    /**
     * Creates the symbol index before the request is queued. The warehouse id comes from the
     * config table, with "" as the default when the key is absent, and goes into the stock list
     * URL.
     */
    private void downloadStock() {
        progressDialog.show();
        try {
            TuraDatabase tura = DatabaseAdapter.getInstance();
            tura.createSymbolIndex();

            String id_magazynu = tura.getConfigValueOrDefault("OGOLNE_ID_MAGAZYNU_GLOWNEGO", "");

            String apiUrl = ApiUrls.stockListUrl(id_magazynu);

            StringRequest request = new StringRequest(Request.Method.GET, apiUrl, response -> {
                handleStockResponse(response);
            }, error -> {
                progressDialogDismissAndShow(error.getMessage());
            });

            requestQueue.add(request);
        }
        catch (Exception ex) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, ex.getMessage());
        }
    }

    /**
     * A parse failure dismisses the dialog, shows the exception message and returns, so the
     * initial values of result, msg and data are never acted on.
     */
    private void handleSendResponse(String response, TuraDatabase tura) {

        int result = 0;
        String msg = "";
        String data = "";

        try {
            JSONObject DataResponse = new JSONObject(response);
            // The response must be a JSON object with "result", "msg" and "data". A missing key
            // throws, and the error alert is shown.
            result = DataResponse.getInt("result");
            msg = DataResponse.getString("msg");
            data = DataResponse.getString("data");
        }
        catch(Exception ex) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, ex.getMessage());
            return;
        }

        // Documents are marked as sent only when result is 0 and data is empty. With result 0, a
        // non-empty data string is treated as an error text and shown instead; any other result
        // shows the server's msg.
        if (result == 0) {
            if (!TextUtils.isEmpty(data)) {
                progressDialog.dismiss();
                AppUtils.showErrorAlert(this, data);
                return;
            }

            // Only this path marks documents as sent, and it comes before the final dismiss and
            // the success alert.
            tura.markDocumentsSent();
        } else {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, msg);
            return;
        }

        progressDialog.dismiss();
        AppUtils.showInfoAlert(this, "Dokumenty zostały wysłane");
    }

    /**
     * When result is 0, data is parsed as XML whose root must be STANY_MAG; any other root stores
     * nothing and shows no alert. For example, data holding one TOWAR with ID_TOWARU="7",
     * SYMBOL="A1", ILOSC="3" and ILOSC_ZAREZERWOWANA="1" gives one Summary with productCode "7",
     * symbol "A1" and both amounts passed through AppUtils.parseDecimal.
     */
    private void handleStockResponse(String response) {

        // not 0, so an unreadable response is not taken as success
        int result = -1;
        String msg = "";
        String data = "";

        try {
            JSONObject DataResponse = new JSONObject(response);

            result = DataResponse.getInt("result");
            msg = DataResponse.getString("msg");
            data = DataResponse.getString("data");
        }
        catch (Exception ex) {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, ex.getMessage());
        }

        if(result == 0) {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so no external entities are resolved
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource inputSource = new InputSource(new StringReader(data));
                Document doc = builder.parse(inputSource);
                Element root = doc.getDocumentElement();
                if(root.getNodeName().compareTo("STANY_MAG") == 0) {
                    // getElementsByTagName matches TOWAR elements at any depth, in document order.
                    // getAttribute returns an empty string for a missing attribute, and that empty
                    // string is what gets stored or parsed.
                    NodeList goodsNodes = root.getElementsByTagName("TOWAR");
                    // Read once, so every Summary in the batch carries the same date.
                    Date date = AppUtils.currentDate();

                    List<Summary> summaries = new ArrayList<>();
                    for(int nI= 0; nI < goodsNodes.getLength(); ++nI) {
                        Element element = (Element)goodsNodes.item(nI);
                        Summary summary = new Summary();
                        summary.productCode = element.getAttribute("ID_TOWARU");
                        summary.symbol = element.getAttribute("SYMBOL");
                        summary.quantity = AppUtils.parseDecimal(element.getAttribute("ILOSC"));
                        summary.reservedQuantity = AppUtils.parseDecimal(element.getAttribute("ILOSC_ZAREZERWOWANA"));
                        summary.date = date;
                        summaries.add(summary);
                    }
                    TuraDatabase tura = DatabaseAdapter.getInstance();
                    // The whole list is written in one call, including an empty list when the XML
                    // has no TOWAR elements.
                    tura.updateStockBatch(summaries);
                }
            }
            catch (Exception ex) {
                progressDialog.dismiss();
                AppUtils.showErrorAlert(this, ex.getMessage());
            }
        } else {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, msg);
        }

        // Runs on every path. Calling dismiss on a dialog that is no longer showing has no effect.
        progressDialog.dismiss();
    }


    // Handles a failed network request: reports the message, or shows a generic error when there is none.
    private void progressDialogDismissAndShow(String message) {
        // Volley errors such as timeouts can carry a null message, which TextUtils.isEmpty treats
        // as empty and sends to the generic error text. A non-empty message goes to ErrorReporter
        // with this activity's local class name, and an alert appears only if reporting throws.
        progressDialog.dismiss();
        if (!TextUtils.isEmpty(message)) {
            try {
                ErrorReporter.report(this, getLocalClassName(), message);
            } catch (Exception ex) {
                AppUtils.showErrorAlert(this, ex.getMessage());
            }
        } else {
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
        }
    }



}
