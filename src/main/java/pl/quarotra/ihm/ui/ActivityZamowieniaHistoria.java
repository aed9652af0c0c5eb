/*
 * Shows a customer's order history fetched from the server, with a local text filter, a count and
 * a net total, and opens the details of a tapped order. onCreate reads the customer GUID from the
 * intent and starts a single GET request. handleOrdersResponse parses the XML carried in the JSON
 * data field into OrderSummary items in the shared orders list, sorted newest first. applyFilter
 * rebuilds the adapter from that list after each response, each error and each search keystroke,
 * without calling the server again.
 */
package pl.quarotra.ihm.ui;


import com.android.volley.Request;
import com.android.volley.VolleyError;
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

import app.adapters.OrderHistoryAdapter;
import app.main.ui.BarcodeActivity;
import network.ApiUrls;
import network.ErrorReporter;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.ServerConfig;
import app.sales.model.OrderSummary;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityZamowieniaHistoria extends BarcodeActivity 
{
    /**
     * Stays null when the intent has no extras, and is still passed to orderHistoryUrl.
     */
    private String customerGuid;
    /**
     * Holds the full server result of the load. It is cleared at the start of each response and on
     * error, and never filtered in place.
     */
    private List orders;
    
    AppPreferences settings;
    RequestQueue requestQueue;
    
    private String searchText;

	private ListView ordersList;
    private TextView countView;
    private TextView totalView;

    private OrderHistoryAdapter ordersAdapter;	// adapter dla listy zamowien

    ProgressDialog progressDialog;

	private void initViews()
	{
		searchText = "";

		progressDialog = new ProgressDialog(ActivityZamowieniaHistoria.this, 2132018294);
	    progressDialog.setCancelable(false);
	    progressDialog.setMessage(ServerConfig.queryInProgressMessage);
	    progressDialog.setIndeterminate(true);
	    progressDialog.setCanceledOnTouchOutside(false);

	    ImageView backButton = (ImageView)findViewById(2131362105);
	    backButton.setOnClickListener(v -> ActivityZamowieniaHistoria.this.onBackClicked(v));
	
	    EditText searchEdit = (EditText)findViewById(2131362037);
	    searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				searchText = s.toString();
				ActivityZamowieniaHistoria.this.applyFilter();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
	     });
	
	    ordersList = (ListView)findViewById(2131362140);
	    ordersList.setOnItemClickListener((parent, view, position, id) -> ActivityZamowieniaHistoria.this.onItemClicked(parent, view, position, id));
	    this.registerForContextMenu(ordersList);	    

	    countView = (TextView)findViewById(2131362570);
	    totalView = (TextView)findViewById(2131362571);
	}   

	/**
	 * Matches case-sensitive substrings of getNumberLine, and an empty search keeps every order.
	 * For example, the search "ab" does not match a line containing "AB".
	 */
	private void applyFilter()
	{
		boolean nofilter = TextUtils.isEmpty(searchText);
		
		List<OrderSummary> filteredOrders = new ArrayList<OrderSummary>(); 
		for (Iterator iter = orders.iterator(); iter.hasNext();)
		{
            OrderSummary order = (OrderSummary) iter.next();
            if (nofilter || order.getNumberLine().contains(searchText))
                filteredOrders.add(order);
        } 
		
	    ordersAdapter = new OrderHistoryAdapter(ActivityZamowieniaHistoria.this, filteredOrders);
		ordersList.setAdapter(ordersAdapter);    		
		
		// Example: three matching orders of net 100, 20.5 and 0 give a count of 3 and a total
		// formatted from 120.5.
		int ordersCount = filteredOrders.size(); 
		countView.setText(Integer.toString(ordersCount));
		
		BigDecimal totalAmount = BigDecimal.ZERO;
		// Sums netValue over the filtered orders only.
		for (OrderSummary order : filteredOrders)
			totalAmount = totalAmount.add(order.netValue);
		totalView.setText(AppUtils.formatMoney(totalAmount));
	}
	
    private void onBackClicked(View v)
    {
    	onBackPressed();
    }
    
    private void onItemClicked(AdapterView parent, View view, int position, long id)
    {
    	ActivityZamowieniaHistoria.this.openOrderDetails(position);
    }

    /**
     * Called only from onCreate; nothing reloads the history on resume. The progress dialog stays
     * up until handleOrdersResponse or showError dismisses it.
     */
    private void loadOrders()
    {       
        progressDialog.show();

        try
        {
        	// The customer GUID and the history months from preferences both go into the URL.
        	String url = ApiUrls.orderHistoryUrl(customerGuid, Integer.toString(settings.getHistoryMonths()));
        	// zadanie GET
        	StringRequest req = new StringRequest(Request.Method.GET, url, 
		             response -> handleOrdersResponse(response), 
        	         error -> ActivityZamowieniaHistoria.this.onLoadError(error));
        	
        	requestQueue.add(req); 
        }
        catch (Exception e)
        {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }        
    }    
    
    /**
     * Clears orders before parsing, so a non-zero result or a failed parse leaves an empty list.
     * Each element child of the root becomes one OrderSummary built from its attributes; text and
     * other non-element nodes are skipped.
     */
    private void handleOrdersResponse(String response)
    {
    	// not 0, so an unreadable response is not taken as success
    	int result = -1;
    	String msg = "";
    	String data = "";

    	orders.clear();
		try
        {
    	    JSONObject jsonObject = new JSONObject(response);
    	    // result is read first. If msg or data is missing while result is 0, the parse error
    	    // is shown, and then the empty data string fails to parse, showing a second error.
    	    result = jsonObject.getInt("result");
    	    msg = jsonObject.getString("msg");
    	    data = jsonObject.getString("data");
        }
        catch (Exception ex)
        {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, ex.getMessage());
        }
        
        if (result == 0)
        {
    	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        	try
        	{
        	    // blokujemy DOCTYPE (encje zewnetrzne), jesli parser to obsluguje
        	    try { dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
        	    catch (ParserConfigurationException ignored) {}

        	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        	    // data is itself an XML document carried as a string inside the JSON.
        	    Document doc = dBuilder.parse(new InputSource(new StringReader(data)));    	

                org.w3c.dom.Element root = doc.getDocumentElement();
                NodeList nodes = root.getChildNodes();
              
                for (int i = 0; i < nodes.getLength(); i++)
                {
        			Node node = nodes.item(i);
        			if (node.getNodeType() == Node.ELEMENT_NODE)
        			{
        				org.w3c.dom.Element elem = (org.w3c.dom.Element) node;
    					OrderSummary order = new OrderSummary(); 
  		    	        // OrderSummary fields carry order attributes here. orderKey holds the order key
  		    	        // that openOrderDetails passes on, and issueDate holds the issue date used
  		    	        // for sorting.
  		    	        order.orderKey = elem.getAttribute("ALT_KEY_ZAM_ODB");
  		    	        order.status = elem.getAttribute("STATUS");
  		    	        order.statusDescription = elem.getAttribute("STATUS_OPIS");
  		    	        order.orderNumber = elem.getAttribute("NUMER_ZAM");		    	                			
  		    	        order.externalNumber = elem.getAttribute("NUMER_ZAM_ZEWN");
  		    	        order.issueDate = AppUtils.parseDateTime(elem.getAttribute("DATA_WYSTAWIENIA"));
  		    	        order.placedDate = AppUtils.parseDateTime(elem.getAttribute("DATA_ZLOZENIA"));
  		    	        order.netValue = AppUtils.parseDecimal(elem.getAttribute("WARTOSC_NETTO"));
  		    	        order.realisedNetValue = AppUtils.parseDecimal(elem.getAttribute("WARTOSC_ZREAL_NETTO"));
                		orders.add(order);
        			}
        		    // Comparing right to left sorts newest issue date first. It runs after each
        		    // node, and the last pass orders the whole list.
        		    Collections.sort(orders, new Comparator<OrderSummary>() {
        		        public int compare(OrderSummary left, OrderSummary right)
        		         { 
        			    	// porownujemy daty 
        		        	return right.issueDate.compareTo(left.issueDate);
        		        }
        			});
        		}        	
        	}
        	catch (Exception ex)
            {
                progressDialog.dismiss();
                AppUtils.showErrorAlert(this, ex.getMessage());
            }    
        }
        else
        {
        	progressDialog.dismiss();
            AppUtils.showErrorAlert(this, msg);
        }      
        
        // Reached on every path, so the list is always rebuilt from whatever orders holds, which
        // is empty after a failure.
        progressDialog.dismiss();
        applyFilter();
    }
    
    private void onLoadError(VolleyError error)
    {
    	ActivityZamowieniaHistoria.this.showError(error.getMessage());
    }
   
    /**
     * Empties the list before reporting, so a failed load shows zero orders and a zero total. A
     * non-empty message goes to ErrorReporter.report, and only an empty or null message shows the
     * generic alert.
     */
    private void showError(String error)
    {
    	progressDialog.dismiss();
    	
    	orders.clear();
    	applyFilter();
    	
        if (!TextUtils.isEmpty(error))
            try { ErrorReporter.report(ActivityZamowieniaHistoria.this, this.getLocalClassName(), error); }
            catch (Exception ex)
            { AppUtils.showErrorAlert(this, ex.getMessage()); }
        else
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
    }
    
    private void openOrderDetails(int position)
    {
    	// position indexes the filtered adapter, not the full orders list.
    	OrderSummary order = ordersAdapter.getItem(position);
        Intent actIntent = new Intent(ActivityZamowieniaHistoria.this, ActivityZamowienieSzczegoly.class);
        // The details screen gets the order key kept in orderKey, not the list position.
        actIntent.putExtra("ALT_KEY_ZAM_ODB", order.orderKey);
        startActivity(actIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(2131558447);
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        	customerGuid = extras.getString("GUID_KONTRAHENTA");
        initViews();
        // orders must exist before loadOrders, because the response handler clears and fills it.
        // settings must also exist before loadOrders reads the history months.
        orders = new ArrayList<OrderSummary>();
        settings = new AppPreferences(this);
        requestQueue = Volley.newRequestQueue(this);
        loadOrders();
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Once the queue is stopped, a response still pending is not handled.
        requestQueue.stop();
    }
}
