/*
 * Downloads a customer's sales documents from the server, parses them into Payment objects and
 * shows them in a list that typed text can narrow, with a count and gross total of the visible
 * entries. onCreate reads the customer GUID and builds the views, the list, the preferences and
 * the Volley queue. loadHistory then sends a GET request, and parseResponse turns the reply into a
 * list sorted newest first. The success and error paths both end in applyFilter, which rebuilds
 * the adapter from faktury, and tapping an entry opens its details by invoice key.
 */
package pl.quarotra.ihm.ui;


import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.SalesHistoryAdapter;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.ServerConfig;
import app.sales.model.Payment;

import app.main.ui.BarcodeActivity;

import network.ApiUrls;
import network.ErrorReporter;

import pl.quarotra.ihm.R;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivitySprzedazHistoria extends BarcodeActivity
{
	RequestQueue requestQueue;
	AppPreferences settings;
	private ProgressDialog progressDialog;
	private String customerGuid;
	private ListView listView;
	private SalesHistoryAdapter adapter;
	/**
	 * Current search text, kept in step with edit_Zawiera by its watcher.
	 */
	private String searchText;
	/**
	 * Full unfiltered list from the last response, newest first; applyFilter builds the shown list
	 * from it.
	 */
	private List faktury;                             
	private TextView countView;
	private TextView sumView;
	/**
	 * The user cannot dismiss the progress dialog, so every request path has to dismiss it itself.
	 */
	private void initViews()
    {
        progressDialog = new ProgressDialog(this, R.style.AppDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ServerConfig.queryInProgressMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        searchText = "";
        final ImageView btn = (ImageView)findViewById(R.id.buttonBack);
        btn.setOnClickListener((view) -> onBackClick(view));
        final EditText edit = (EditText)findViewById(R.id.edit_Zawiera);
		edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				searchText = s.toString();
				applyFilter();
			}
			@Override
		    public void afterTextChanged(Editable s) {} 
        }); 
        listView = (ListView)findViewById(R.id.listKartoteka);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        registerForContextMenu(listView);
        countView = (TextView)findViewById(R.id.static_LiczbaFaktur);
        sumView = (TextView)findViewById(R.id.label_Wartosc);
    }         
    
    /**
     * The arguments are compared in reverse order, which puts the newest issue date first.
     */
    private static int compareByDateDesc(final Payment o1, final Payment o2) 
    {
    	 return o2.issueDate.compareTo(o1.issueDate);
    }
    private void onBackClick(View v)
    {
    	onBackPressed();
    }  
    private void onItemClick(AdapterView<?> lista, View v, int pozycja, long id)
    {
    	openInvoice(pozycja);
    }
 	private void onRequestError(VolleyError error)
 	{
 		showError(error.getMessage());
 	}
	/**
	 * Keeps documents whose number, customer name or NIP contains the search text as a literal,
	 * case-insensitive substring; Pattern.quote stops characters such as a dot or bracket from
	 * acting as regex syntax. An empty search keeps everything. A new adapter is built each time,
	 * and the count and sum cover only the kept entries; for example, two matches of 100.00 and
	 * 23.50 show 2 and 123.50.
	 */
	private void applyFilter()
	{
		int result = 0;
		boolean pustyTextSzukany = TextUtils.isEmpty(searchText);
		List listaFiltrowana = new ArrayList();
		for (int i = 0; i < faktury.size(); i++)
    	{
        	Payment faktura = (Payment)faktury.get(i); 
        	boolean accepted = true;
        	if (!pustyTextSzukany)
        	{
        		accepted = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(faktura.documentNumber).find() || 
        				   Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(faktura.customerName).find() || 
        				   Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(faktura.customerNip).find();
        	}
        	if (accepted)
        		listaFiltrowana.add(faktura);
        }
		adapter = new SalesHistoryAdapter(this, listaFiltrowana);
		listView.setAdapter(adapter);
        result = listaFiltrowana.size();
        countView.setText(Integer.toString(result));
        BigDecimal wartosc = BigDecimal.ZERO;
        for (int i=0; i<listaFiltrowana.size(); i++)
        {
     		Payment faktura = (Payment)listaFiltrowana.get(i);     	
     		wartosc = wartosc.add(faktura.amount);
        }
        sumView.setText(AppUtils.formatMoney(wartosc));		  
	}
	/**
	 * The reply is JSON with result, msg and data fields, where data holds an XML document. Only a
	 * result of 0 is parsed further; any other value shows msg. The list is cleared first, so a
	 * failed reply leaves an empty list on screen.
	 */
	private void parseResponse(String xml)
	{
		String msg   = "";
		String data  = "";
		// not 0, so an unreadable response is not taken as success
		int result   = -1;
		faktury.clear();
        try 
        {
            JSONObject reader = new JSONObject(xml);            
            result = reader.getInt("result");
            msg =  reader.getString("msg");
            data =  reader.getString("data");
        }
        catch (Exception e)
        {
       		progressDialog.dismiss();
	    	AppUtils.showErrorAlert(this, e.getMessage());
        }                
        if (result == 0)
        {
        	DocumentBuilderFactory fabrykaDokumentow = DocumentBuilderFactory.newInstance();
        	try
        	{
        		DocumentBuilder  builder = fabrykaDokumentow.newDocumentBuilder();
        		Document         dokument = builder.parse(new InputSource(new StringReader(data)));	
        		Element          root = dokument.getDocumentElement();
        		// Documents are read only under a DOKUMENTY_LISTA root, so any other root leaves
        		// the list empty. getElementsByTagName finds DOK elements at any depth.
        		if (root.getNodeName().compareTo("DOKUMENTY_LISTA") == 0)
        		{
        			NodeList elements = root.getElementsByTagName("DOK");
        			for (int i = 0; i < elements.getLength(); i++)
        			{
        				Element element = (Element)elements.item(i);
        				Payment faktura = new Payment();
        				faktura.invoiceKey = element.getAttribute("ALT_KEY_FAK");
        				faktura.documentNumber = element.getAttribute("NAZWA_FAKTURY");
        	  			faktura.customerName = element.getAttribute("KTH_NAZWA_PELNA");
        	  			faktura.customerNip = element.getAttribute("NIP");
        	  			faktura.issueDate = AppUtils.parseDateTime(element.getAttribute("DATA_WYSTAWIENIA"));
        	  			faktura.saleDate     = AppUtils.parseDateTime(element.getAttribute("DATA_SPRZEDAZY"));
        	  			faktura.amount        = AppUtils.parseDecimal(element.getAttribute("WARTOSC_BRUTTO"));
        	  			faktura.marginAmount      = AppUtils.parseDecimal(element.getAttribute("MARZA_KWOTA"));
        	  			faktura.marginPercent      = AppUtils.parseDecimal(element.getAttribute("MARZA_PROCENT"));
        	  			faktury.add(faktura);
        	  		 }
        			faktury.sort((Comparator<Payment>) (o1, o2) -> compareByDateDesc(o1,o2));
        		}
        	}
        	catch (Exception e)
        	{
        		progressDialog.dismiss();
        		AppUtils.showErrorAlert(this, e.getMessage());
        	}    			
        }
        else
        {
		    progressDialog.dismiss();
			AppUtils.showErrorAlert(this, msg);
        }	
        // Runs on every path, after success or error, so the dialog closes and the list is
        // redrawn.
        progressDialog.dismiss();
        applyFilter();
	}
 	/**
 	 * The URL combines the customer GUID with the month count from preferences. Volley then calls
 	 * either parseResponse or onRequestError on the main thread.
 	 */
 	private void loadHistory()
 	{
 		progressDialog.show();		
  		try
        {
          	String url = ApiUrls.salesHistoryUrl(this.customerGuid, Integer.toString(settings.getHistoryMonths()));
        	StringRequest request = new StringRequest(Request.Method.GET, url, 
          	                                          (response) -> parseResponse(response), 
          	                                          (error) -> onRequestError(error));
        	requestQueue.add(request);
        }
        catch (Exception e)
        {
      	    progressDialog.dismiss();
      	    AppUtils.showErrorAlert(this, e.getMessage());
        }
    }
    /**
     * Clears and redraws the list. A non-empty message then goes to ErrorReporter; an empty one
     * shows the generic query error instead.
     */
    private void showError(String msg)
  	{
  		progressDialog.dismiss();
  		faktury.clear();
  		applyFilter();
		if (!TextUtils.isEmpty(msg))
		{
		  	try
		    {
  			   	ErrorReporter.report(ActivitySprzedazHistoria.this, getLocalClassName(), msg);
		    }
		  	catch (Exception e)
		    {
		  		AppUtils.showErrorAlert(this, e.getMessage());
		    }
		}
		else
		{
  	   	   	AppUtils.showErrorAlert(ActivitySprzedazHistoria.this, ServerConfig.queryErrorMessage);
      	}
   }
    /**
     * The position indexes the adapter, which holds the filtered list, so the entry the user
     * tapped is opened even after filtering.
     */
    private void openInvoice(int position)
    {
    	Payment invoice = adapter.getItem(position);
    	if (invoice == null)
    		return;
  		Intent intent = new Intent (ActivitySprzedazHistoria.this, ActivityFakturaSzczegoly.class);
  		intent.putExtra ("ALT_KEY_FAK", invoice.invoiceKey);
		startActivity (intent); 
    }
	/**
	 * The order of steps matters: loadHistory uses the dialog from initViews, faktury, settings
	 * and requestQueue, so it has to run last.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView(R.layout.activity_custom_sprzedaz_historia);
 		Bundle extras = getIntent().getExtras();
		if (extras != null)
    	{
	    	customerGuid = extras.getString("GUID_KONTRAHENTA");
    	}
        this.initViews();
		faktury = new ArrayList();
        this.settings = new AppPreferences(this);
 		requestQueue = Volley.newRequestQueue(this);
        this.loadHistory();
    }
	/**
	 * Stopping the queue halts its dispatchers once the screen is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		requestQueue.stop();
	}

}
