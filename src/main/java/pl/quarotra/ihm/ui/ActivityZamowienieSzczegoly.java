/*
 * Shows one order's details on a screen whose list switches between four kinds of entries.
 * onCreate reads the order key from the intent extras, builds the views and an empty OrderHeader,
 * then loadOrder sends a GET through Volley. onOrderLoaded unpacks a JSON envelope whose data
 * field holds XML, and fills the shared order with header fields plus its lines, infos, invoices
 * and documents. refreshView is the one place that pushes order into the widgets, picking the list
 * by viewMode; every tab click and every load outcome ends there. The progress dialog is shown
 * before the request and dismissed by whichever callback finishes it.
 */
package pl.quarotra.ihm.ui;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.DetailAdapter;
import app.adapters.RelatedDocumentAdapter;
import app.adapters.RelatedInvoiceAdapter;
import app.adapters.RelatedInfoAdapter;

import app.core.AppUtils;
import app.core.ServerConfig;

import app.main.ui.BarcodeActivity;

import app.sales.model.InfoItem;
import app.sales.model.OrderHeader;
import app.sales.model.OrderLine;
import app.sales.model.Receipt;
import app.sales.model.StockEntry;

import com.google.android.material.button.MaterialButton;

import network.ApiUrls;
import network.ErrorReporter;

import pl.quarotra.ihm.R;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityZamowienieSzczegoly extends BarcodeActivity
{
  private ListView listView;
  /**
   * Stays empty only when the intent carries no extras at all.
   */
  private String orderId = "";
  private ProgressDialog progressDialog;
  /**
   * Created once in onCreate before anything reads it, so refreshView can always dereference it
   * even before the response arrives.
   */
  private OrderHeader order;
  // 0 - positions, 1 - infos, 2 - invoices, 3 - documents
  private int viewMode = 0;
  /**
   * Owned by this screen: created in onCreate and stopped in onDestroy.
   */
  RequestQueue requestQueue;

  private void closeScreen()
  {
    super.hideKeyboard();
    finish();
  }

  /**
   * Each tab setter only changes viewMode and redraws; the order data is never reloaded when
   * switching tabs.
   */
  private void showDocuments()
  {
    viewMode = 3;
    refreshView();
  }

  private void showInvoices()
  {
    viewMode = 2;
    refreshView();
  }

  private void showInfos()
  {
    viewMode = 1;
    refreshView();
  }

  private void showPositions()
  {
    viewMode = 0;
    refreshView();
  }

  private void onOrderLoaded(String response)
  {
    // Dismissed first so the dialog closes on every path below, including parse failures.
    progressDialog.dismiss();

    // not 0, so an unreadable response is not taken as success
    int result = -1;
    String message = "";
    String data = "";

    try
    {
      // Keys are read in order, so if result is 0 but msg or data is missing, result stays 0 with
      // data still empty, and the XML step then fails into its own catch.
      JSONObject json = new JSONObject(response);
      result = json.getInt("result");
      message = json.getString("msg");
      data = json.getString("data");
    }
    catch (Exception e)
    {
      AppUtils.showErrorAlert(this, e.getMessage());
    }

    // Only a result of exactly 0 counts as success; the initial -1 keeps an unparsable envelope
    // out of this branch.
    if (result == 0)
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      try
      {
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document xmlDoc = dBuilder.parse(new InputSource(new StringReader(data)));
        Element xmlRoot = xmlDoc.getDocumentElement();
        // The root name must match exactly; any other root fills nothing, yet refreshView below
        // still runs and shows the empty order.
        if (xmlRoot.getNodeName().compareTo("ZAMOWIENIE_ODB") == 0)
        {
          // getElementsByTagName matches at any depth; every NAG writes to the same order fields,
          // so with several NAG elements the last one wins.
          NodeList orderNodes = xmlRoot.getElementsByTagName("NAG");
          for (int i=0; i < orderNodes.getLength(); i++)
          {
            Element nagNode = (Element) orderNodes.item(i);
            // DOM getAttribute returns an empty string for a missing attribute, so absent fields
            // arrive as "" and the date and decimal helpers receive "" as well.
            order.altKey = nagNode.getAttribute("ALT_KEY_ZAM_ODB");
            order.orderNumber = nagNode.getAttribute("NUMER_ZAM");
            order.externalOrderNumber = nagNode.getAttribute("NUMER_ZAM_ZEWN");
            order.placedDate = AppUtils.parseDateTime(nagNode.getAttribute("DATA_ZLOZENIA"));
            order.issueDate = AppUtils.parseDateTime(nagNode.getAttribute("DATA_WYSTAWIENIA"));
            order.plannedDate = AppUtils.parseDateTime(nagNode.getAttribute("DATA_PLANOWANA"));
            order.orderingParty = nagNode.getAttribute("ZLECENIODAWCA");
            order.completionDate = AppUtils.parseDateTime(nagNode.getAttribute("DATA_ZREALIZOWANIA"));
            order.contractorId = nagNode.getAttribute("ID_KONTRAHENTA");
            order.warehouseId = nagNode.getAttribute("ID_MAGAZYNU");
            order.fulfillingWarehouseId = nagNode.getAttribute("ID_MAGAZYNU_REAL");
            order.paymentId = nagNode.getAttribute("ID_PLATNOSCI");
            order.description = nagNode.getAttribute("OPIS");
            order.isTemporary = nagNode.getAttribute("CZY_TMP");
            order.isCompleted = nagNode.getAttribute("CZY_ZREALIZOWANE");
            order.status = nagNode.getAttribute("STATUS");
            order.countCustomerDebt = nagNode.getAttribute("CZY_LICZYC_ZADL_ODB");
            order.value = AppUtils.parseDecimal(nagNode.getAttribute("WARTOSC"));
            order.completedValue = AppUtils.parseDecimal(nagNode.getAttribute("WARTOSC_ZREAL"));
            order.statusDescription = nagNode.getAttribute("STATUS_OPIS");
            order.issuedBy = nagNode.getAttribute("WYSTAWIL");
            order.issuedByPhone = nagNode.getAttribute("WYSTAWIL_TELEFON");
            order.customerId = nagNode.getAttribute("ODBIORCA_ID");
            order.customerSymbol = nagNode.getAttribute("ODBIORCA_SYMBOL");
            order.customerFullName = nagNode.getAttribute("ODBIORCA_NAZWA_PELNA");
            order.customerFullName2 = nagNode.getAttribute("ODBIORCA_NAZWA_PELNA_2");
            order.customerAddress = nagNode.getAttribute("ODBIORCA_ADRES");
            order.customerNip = nagNode.getAttribute("ODBIORCA_NIP");
            order.customerRegon = nagNode.getAttribute("ODBIORCA_REGON");
            order.customerDeliveryAddress = nagNode.getAttribute("ODBIORCA_ADRES_DOSTAWY");
            order.producerId = nagNode.getAttribute("PRODUCENT_ID");
            order.producerSymbol = nagNode.getAttribute("PRODUCENT_SYMBOL");
            order.producerFullName = nagNode.getAttribute("PRODUCENT_NAZWA_PELNA");
            order.producerFullName2 = nagNode.getAttribute("PRODUCENT_NAZWA_PELNA_2");
            order.producerAddress = nagNode.getAttribute("PRODUCENT_ADRES");
            order.producerNip = nagNode.getAttribute("PRODUCENT_NIP");
            order.producerRegon = nagNode.getAttribute("PRODUCENT_REGON");
            order.mantisNotes = nagNode.getAttribute("MANTIS_UWAGI");
            order.needsClarification = nagNode.getAttribute("CZY_DO_WYJASNIENIA");
          }

          // Lines are appended, not replaced; this works because order is created fresh in
          // onCreate and loadOrder runs only once per creation.
          NodeList posNodes = xmlRoot.getElementsByTagName("POZ");
          for (int i=0; i < posNodes.getLength(); i++)
          {
            Element posNode = (Element) posNodes.item(i);
            OrderLine detail = new OrderLine();
            detail.altKey = posNode.getAttribute("ALT_ZAM_ODB_POZ");
            detail.productId = posNode.getAttribute("ID_TOWARU");
            detail.productSymbol = posNode.getAttribute("SYMBOL_TOWARU");
            detail.productName = posNode.getAttribute("NAZWA_TOWARU");
            detail.productPkwiu = posNode.getAttribute("PKWIU_TOWARU");
            detail.barcode = posNode.getAttribute("KOD_KRESKOWY");
            detail.quantity = AppUtils.parseDecimal(posNode.getAttribute("ILOSC"));
            detail.price = AppUtils.parseDecimal(posNode.getAttribute("CENA"));
            detail.discount = AppUtils.parseDecimal(posNode.getAttribute("UPUST"));
            detail.unitSymbol = posNode.getAttribute("SYMBOL_JED");
            detail.completedQuantity = AppUtils.parseDecimal(posNode.getAttribute("ILOSC_ZREAL"));
            detail.vatRate = AppUtils.parseDecimal(posNode.getAttribute("STAWKA_VAT"));
            detail.pickupDate = AppUtils.parseDateTime(posNode.getAttribute("TERMIN_ODBIORU"));
            detail.priceGroupId = posNode.getAttribute("ID_GRUPY_CEN");
            detail.discountedPrice = AppUtils.parseDecimal(posNode.getAttribute("CENA_PO_UPUSCIE"));
            this.order.lines.add(detail);
          }

          NodeList infNodes = xmlRoot.getElementsByTagName("INF");
          for (int i=0; i < infNodes.getLength(); i++)
          {
            Element infNode = (Element) infNodes.item(i);
            InfoItem info = new InfoItem();
            info.personTypeKey = infNode.getAttribute("ALT_TYPU_OSOBY");
            info.typeName = infNode.getAttribute("NAZWA_TYPU");
            info.text = infNode.getAttribute("INF_POW_TEKST");
            info.symbol = infNode.getAttribute("SYMBOL");
            info.name = infNode.getAttribute("NAZWA");
            info.contractorId = infNode.getAttribute("ID_KONTRAHENTA");
            info.infoId = infNode.getAttribute("ID_INFORMACJI_POW");
            this.order.infos.add(info);
          }

          // Invoice entries are stored as StockEntry objects, with the NUMER attribute going into
          // name.
          NodeList fakNodes = xmlRoot.getElementsByTagName("FAK");
          for (int i=0; i < fakNodes.getLength(); i++)
          {
            Element fakNode = (Element) fakNodes.item(i);
            StockEntry fak = new StockEntry();
            fak.altKey = fakNode.getAttribute("ALT_KEY_FAK");
            fak.name = fakNode.getAttribute("NUMER");
            fak.date = AppUtils.parseDateTime(fakNode.getAttribute("DATA_WYSTAWIENIA"));
            fak.grossValue = AppUtils.parseDecimal(fakNode.getAttribute("WARTOSC_BRUTTO"));
            fak.paid = AppUtils.parseDecimal(fakNode.getAttribute("ZAPLACONO"));
            fak.altKeyFp = fakNode.getAttribute("ALT_KEY_FAK_FP");
            this.order.invoices.add(fak);
          }

          NodeList dokNodes = xmlRoot.getElementsByTagName("DOK");
          for (int i=0; i < dokNodes.getLength(); i++)
          {
            Element dokNode = (Element) dokNodes.item(i);
            Receipt dok = new Receipt();
            dok.altKey = dokNode.getAttribute("ALT_DOK_MAG");
            dok.number = dokNode.getAttribute("NUMER");
            dok.date = AppUtils.parseDateTime(dokNode.getAttribute("DATA_WYSTAWIENIA"));
            dok.amount = AppUtils.parseDecimal(dokNode.getAttribute("WARTOSC"));
            this.order.documents.add(dok);
          }
        }
      }
      catch (Exception e)
      {
        AppUtils.showErrorAlert(this, e.getMessage());
      }
    }
    else
    {
      // A non-zero result shows the server's msg text.
      AppUtils.showErrorAlert(this, message);
    }
    // Runs on every outcome, so the header and the current tab show whatever was filled before any
    // failure.
    refreshView();
  }

  private void initViews()
  {
    // Not cancelable and not dismissed by outside touches, so only the load callbacks or the catch
    // in loadOrder close it.
    progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(ServerConfig.queryInProgressMessage);
    progressDialog.setIndeterminate(true);
    progressDialog.setCanceledOnTouchOutside(false);

    ImageView btnBack = findViewById(R.id.btnBack);
    btnBack.setOnClickListener(v -> onBackClicked(v));

    listView = findViewById(R.id.lvDetails);

    Button btnPositions = findViewById(R.id.btnPositions);
    // The null checks let layouts that lack a given button inflate without a crash; that tab is
    // simply unreachable.
    if (btnPositions != null)
      btnPositions.setOnClickListener(v -> onPositionsTabClicked(v));

    Button btnInfos = findViewById(R.id.btnInfos);
    if (btnInfos != null)
      btnInfos.setOnClickListener(v -> onInfosTabClicked(v));

    Button btnInvoices = findViewById(R.id.btnInvoices);
    if (btnInvoices != null)
      btnInvoices.setOnClickListener(v -> onInvoicesTabClicked(v));

    Button btnDocuments = findViewById(R.id.btnDocuments);
    if (btnDocuments != null)
      btnDocuments.setOnClickListener(v -> onDocumentsTabClicked(v));

    MaterialButton btnClose = findViewById(R.id.btnClose);
    if (btnClose != null)
      btnClose.setOnClickListener(v -> onBottomCloseClicked(v));
  }

  private void onBackClicked(View v)
  {
    closeScreen();
  }

  private void onPositionsTabClicked(View v)
  {
    showPositions();
  }

  private void onInfosTabClicked(View v)
  {
    showInfos();
  }

  private void onInvoicesTabClicked(View v)
  {
    showInvoices();
  }

  private void onDocumentsTabClicked(View v)
  {
    showDocuments();
  }

  private void onBottomCloseClicked(View v)
  {
    closeScreen();
  }

  private void onLoadError(VolleyError error)
  {
    // Routes network failures through showError, which also dismisses the progress dialog.
    showError(error.getMessage());
  }

  private void loadOrder()
  {
    // Shown before enqueueing so the user cannot interact while the request is pending.
    progressDialog.show();
    try
    {
      String url = ApiUrls.orderDetailsUrl(orderId);
      // Volley delivers both callbacks on the main thread, so they may touch views directly.
      StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> onOrderLoaded(response), error -> onLoadError(error));
      requestQueue.add(stringRequest);
    }
    catch (Exception e)
    {
      // If building or enqueueing the request throws, no callback will ever fire, so the dialog
      // must be closed here.
      progressDialog.dismiss();
      AppUtils.showErrorAlert(this, e.getMessage());
    }
  }

  private void refreshView()
  {
    String sectionTitle = "";
    // There is no default case: any other viewMode keeps the current adapter and clears the
    // section title. Example: viewMode 2 binds RelatedInvoiceAdapter over order.invoices.
    switch (viewMode)
    {
      case 0:
        DetailAdapter detailAdapter= new DetailAdapter(this, order.lines);
        listView.setAdapter(detailAdapter);
        sectionTitle = "Pozycje dokumentu:";
        break;
      case 1:
        RelatedInfoAdapter infoAdapter= new RelatedInfoAdapter(this, order.infos);
        listView.setAdapter(infoAdapter);
        sectionTitle = "Informacje zwi\u0105zane:";
        break;
      case 2:
        RelatedInvoiceAdapter invoiceAdapter= new RelatedInvoiceAdapter(this, order.invoices);
        listView.setAdapter(invoiceAdapter);
        sectionTitle = "Faktury zwi\u0105zane:";
        break;
      case 3:
        RelatedDocumentAdapter documentAdapter= new RelatedDocumentAdapter(this, order.documents);
        listView.setAdapter(documentAdapter);
        sectionTitle = "Dokumenty zwi\u0105zane:";
    }

    // sekcja z treścią
    TextView txtSectionTitle = (TextView)findViewById(R.id.txtSectionTitle);
    if (txtSectionTitle != null)
      txtSectionTitle.setText(sectionTitle);

    TextView txtOrderNo = (TextView)findViewById(R.id.txtOrderNo);
    if (txtOrderNo != null)
      txtOrderNo.setText(order.getOrderNoText());

    TextView txtCompanyName1 = (TextView)findViewById(R.id.txtCompanyName1);
    if (txtCompanyName1 != null)
      txtCompanyName1.setText(AppUtils.nullToEmpty(order.customerAddress));

    TextView txtCompanyName2 = (TextView)findViewById(R.id.txtCompanyName2);
    if (txtCompanyName2 != null)
      txtCompanyName2.setText(order.getCompanyNameText());

    TextView txtOrderStatus = (TextView)findViewById(R.id.txtOrderStatus);
    if (txtOrderStatus != null)
      txtOrderStatus.setText(order.getStatusText());

    TextView txtOrderDate = (TextView)findViewById(R.id.txtOrderDate);
    if (txtOrderDate != null)
      txtOrderDate.setText(AppUtils.formatDate(order.issueDate));

    TextView txtDocDate = (TextView)findViewById(R.id.txtDocDate);
    if (txtDocDate != null)
      txtDocDate.setText(AppUtils.formatDate(order.placedDate));

    TextView txtDeliveryDate = (TextView)findViewById(R.id.txtDeliveryDate);
    if (txtDeliveryDate != null)
      txtDeliveryDate.setText(AppUtils.formatDate(order.plannedDate));

    TextView txtSummaryInfo = (TextView)findViewById(R.id.txtSummaryInfo);
    if (txtSummaryInfo != null)
      txtSummaryInfo.setText(order.getSummaryText());

    TextView txtOrderAmount = (TextView)findViewById(R.id.txtOrderAmount);
    if (txtOrderAmount != null)
      txtOrderAmount.setText(AppUtils.formatMoney(order.value));

    TextView txtCompletedAmount = (TextView)findViewById(R.id.txtCompletedAmount);
    if (txtCompletedAmount != null)
      txtCompletedAmount.setText(AppUtils.formatMoney(order.completedValue));

    TextView txtCompletionDate = (TextView)findViewById(R.id.txtCompletionDate);
    if (txtCompletionDate != null)
      txtCompletionDate.setText(AppUtils.formatDate(order.completionDate));

    TextView txtOrderNote = (TextView)findViewById(R.id.txtOrderNote);
    if (txtOrderNote != null)
      txtOrderNote.setText(AppUtils.nullToEmpty(order.description));
  }

  private void showError(String errorMessage)
  {
    progressDialog.dismiss();
    // TextUtils.isEmpty also treats null as empty, which covers Volley errors that carry no
    // message; those fall back to the generic query error text.
    if (!TextUtils.isEmpty(errorMessage))
    {
      try
      {
        // A non-empty message is passed to ErrorReporter instead of being shown directly; if
        // reporting itself throws, its exception message is shown.
        ErrorReporter.report(this, this.getLocalClassName(), errorMessage);
      }
      catch (Exception e)
      {
        AppUtils.showErrorAlert(this, e.getMessage());
      }
    }
    else
      AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.order_details);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // Bundle.getString returns null when the key is absent, so orderId can become null here.
    if (extras != null)
      orderId = extras.getString("ALT_KEY_ZAM_ODB");

    // Must run before loadOrder, which shows progressDialog, and before onResume, which uses
    // listView.
    initViews();

    // Created before loadOrder and before onResume so refreshView never sees a null order.
    order = new OrderHeader();
    requestQueue = Volley.newRequestQueue(this);

    loadOrder();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // onResume follows onCreate before the response arrives, so the first draw shows empty lists
    // and a blank header; onOrderLoaded redraws once data is in. It also redraws when the user
    // returns to this screen.
    refreshView();

    listView.requestFocus();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Stops the queue's dispatchers so this screen's request queue does not keep running after it
    // is destroyed.
    requestQueue.stop();
  }
}
