/*
 * Lists locally stored orders with a live search, a count and a net total, and lets the user open,
 * create, edit, delete, approve or send an order. reloadOrders rebuilds the adapter from the local
 * database on every search keystroke, on each resume, and after each delete, approval or send
 * result, so context-menu positions index the last rebuilt list. Sending loads the order through
 * OrderManager and posts its XML through the Volley queue. On a success or blocked-warehouse
 * response, the local document gets the current date as its sent date. onCreate sets settings and
 * requestQueue, which the menu actions rely on, and onDestroy stops that queue.
 */
package pl.quarotra.ihm.ui;


import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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

import app.adapters.DocumentAdapter;
import app.main.ui.BarcodeActivity;
import network.ApiUrls;
import network.ErrorReporter;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.OrderManager;
import app.core.ServerConfig;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;
import app.sales.model.Invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityZamowienia extends BarcodeActivity 
{
	AppPreferences settings;
	RequestQueue requestQueue;
	
	private String searchText;
	/**
	 * Holds the id of the order last passed to sendOrder. handleSendResponse reads this field, not
	 * the response, to pick the local document to stamp with a sent date.
	 */
	private int sentOrderId;
    private ProgressDialog progressDialog;

	private ListView ordersList;
    private TextView countView;
    private TextView totalView;

    private DocumentAdapter orderAdapter;	// adapter dla listy zamowien

	/**
	 * Wires the progress dialog, back button, search box, list clicks and context menu, the count
	 * and total views, and the add button. It loads no data; onResume does the first load.
	 */
	private void initViews()
	{
		// The first reload therefore passes an empty search string to queryOrders.
		searchText = "";

		progressDialog = new ProgressDialog(ActivityZamowienia.this, 2132018294);
	    // Neither back nor an outside touch can close the dialog, so only the code paths in
	    // sendOrder, handleSendResponse and showError dismiss it.
	    progressDialog.setCancelable(false);
	    progressDialog.setMessage(ServerConfig.queryInProgressMessage);
	    progressDialog.setIndeterminate(true);
	    progressDialog.setCanceledOnTouchOutside(false);

	    ImageView backButton = (ImageView)findViewById(2131362105);
	    backButton.setOnClickListener(v -> ActivityZamowienia.this.onBackClicked(v));
	
	    EditText searchEdit = (EditText)findViewById(2131362037);
	    searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Each keystroke re-queries the database with the full current text rather than
				// filtering the rows already shown.
				searchText = s.toString();
				ActivityZamowienia.this.reloadOrders();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
	     });
	
	    ordersList = (ListView)findViewById(2131362140);
	    ordersList.setOnItemClickListener((parent, view, position, id) -> ActivityZamowienia.this.onItemClicked(parent, view, position, id));
	    // A long press on a row opens the menu built in onCreateContextMenu, and each of its
	    // actions receives that row's adapter position.
	    this.registerForContextMenu(ordersList);	    

	    countView = (TextView)findViewById(2131362570);
	    totalView = (TextView)findViewById(2131362571);
	    
	    Button addButton = (Button)findViewById(2131361935);
	    addButton.setOnClickListener(v -> ActivityZamowienia.this.onAddClicked(v));
	}    
	
	/**
	 * Builds a new adapter on each call. If anything throws, the list, count and total keep their
	 * previous contents and the database is closed.
	 */
	private void reloadOrders()
	{
		DatabaseAdapter db = DatabaseAdapter.getInstance();
        try
        {
    	    List<Invoice> orders = db.queryOrders(searchText);
    	    // With sent documents hidden only orders without a sent date are kept. The count and the total
    	    // below then cover just those orders.
    	    if (settings.isSentDocumentsHidden())
    	    {
    	    	List<Invoice> new_orders = new ArrayList<Invoice>();
    	    	for (Invoice order : orders)
    	    		if (order.sentDate == null)
        	    		new_orders.add(order);
        	    orders = new_orders;
    	    }
    	    orderAdapter = new DocumentAdapter(ActivityZamowienia.this, orders);
    		ordersList.setAdapter(orderAdapter);    		
    		
    		// Example: with two kept orders of net 10.50 and 4.50, the count shows 2 and the total
    		// is formatted from 15.00.
    		Integer ordersCount = orders.size(); 
    		countView.setText(ordersCount.toString());
    		
    		BigDecimal totalAmount = BigDecimal.ZERO;
    		for (Invoice order : orders)
    			totalAmount = totalAmount.add(order.netValue);
    		totalView.setText(AppUtils.formatMoney(totalAmount));
        }
        catch (Exception ex)
        { db.closeDatabase(false); }    		
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The order menu is inflated only for the orders list; any other view gets just the base
        // menu.
        if (v.getId() == 2131362140)
        {
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(2131689475, menu);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // Null when the item did not come from an adapter view. The selection is then reported as
        // handled and nothing runs.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (info == null)
            return true;

        switch (item.getItemId()) 
        {
	        case 2131362260:
	            editOrder(info.position);
	            return true;
	        case 2131362261:
	            showDeleteDialog(info.position);
	            return true;
	        case 2131362262:
	            reserveOrder(info.position);
	            return true;
	        case 2131362263:
	            showApproveDialog(info.position);
	            return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Decides whether the send asks for a warehouse reservation. In mode "Pytaj" a yes/no dialog
     * appears, and both answers lead on to the send confirmation with reservation true or false.
     * Any other mode sends at once without confirmation, reserving only when the mode equals "Tak"
     * ignoring case; a mode such as "Nie" sends with reservation false.
     */
    private void reserveOrder(int position)
    {
    	final Invoice order = orderAdapter.getItem(position);

    	// If canSend refuses, the method returns and nothing is sent or shown here.
    	if (!new OrderManager().canSend(ActivityZamowienia.this, order.invoiceId))
            return;
    	
    	String mode = settings.getQuestionMode();
    	if (mode.equalsIgnoreCase("Pytaj"))
    	{
            final Dialog dialog = new Dialog(ActivityZamowienia.this);
            dialog.setContentView(2131558469);
            
            final View.OnClickListener yesListener = v -> {
                    ActivityZamowienia.this.showSendDialog(order, true);
                    dialog.dismiss();
            };
           
            final View.OnClickListener noListener = v -> {
                    ActivityZamowienia.this.showSendDialog(order, false);
                    dialog.dismiss();
            };
            
        	TextView titleText = (TextView)dialog.findViewById(2131362536);
        	titleText.setText("Czy chcesz zarezerwowa\u0107 towary w magazynie?");
            
        	Button yesButton = (Button)dialog.findViewById(2131361931);
        	yesButton.setOnClickListener(yesListener);
        	
        	Button noButton = (Button)dialog.findViewById(2131361917);
        	noButton.setOnClickListener(noListener);
        	
        	AppUtils.showDialogFullWidth(this, dialog);
    	}
    	else
    	{
    		boolean reservation = mode.equalsIgnoreCase("Tak");
    		sendOrder(order, reservation);
    	}
    }
    
    /**
     * This is the second confirmation. Only its yes button sends, carrying the reservation choice
     * made earlier.
     */
    private void showSendDialog(final Invoice order, final boolean reservation)
    {
        final Dialog dialog = new Dialog(ActivityZamowienia.this);
        dialog.setContentView(2131558469);
        
        final View.OnClickListener yesListener = v -> {
                ActivityZamowienia.this.sendOrder(order, reservation);
                dialog.dismiss();
        };
       
        final View.OnClickListener noListener = v -> {
                dialog.dismiss();
        };
        
    	TextView titleText = (TextView)dialog.findViewById(2131362536);
    	titleText.setText("Czy chcesz wys\u0142a\u0107 zam\u00f3wienie?");
        
    	Button yesButton = (Button)dialog.findViewById(2131361931);
    	yesButton.setOnClickListener(yesListener);
    	
    	Button noButton = (Button)dialog.findViewById(2131361917);
    	noButton.setOnClickListener(noListener);
    	
    	AppUtils.showDialogFullWidth(this, dialog);
    }
    
    /**
     * loadOrder fills this OrderManager before toXml serialises it with the reservation flag. The
     * request is asynchronous: the method returns right after queueing, and Volley later calls
     * handleSendResponse or onSendError on the main thread.
     */
    private void sendOrder(final Invoice order, final boolean reserve)
    {
        // Stays up until handleSendResponse, showError or the catch below dismisses it.
        progressDialog.show();

    	OrderManager orderManager = new OrderManager();
    	orderManager.loadOrder(this, order.invoiceId);
    	
    	// Saved before queueing so that the response handler can fetch the same document again.
    	sentOrderId = order.invoiceId;
    	
        try
        {
        	final String xml = orderManager.toXml(reserve);

        	String url = ApiUrls.orderUrl();

        	// zadanie POST z parametrem "parametry"
        	StringRequest req = new StringRequest(Request.Method.POST, url, 
		             response -> handleSendResponse(response), 
        	         error -> ActivityZamowienia.this.onSendError(error))
           	{
        	     @Override
        	     public Map<String, String> getParams()
        	     {
        	            Map<String, String> params = new HashMap<>();
        	            params.put("parametry", xml);
        	            return params;
        	     }
    	   };
        	
    	   requestQueue.add(req); 
     	   
        }
        catch (Exception e)
        {
            progressDialog.dismiss();
            AppUtils.showErrorAlert(this, e.getMessage());
        }    	
    }    
    
    /**
     * After canApprove agrees, asks for confirmation; yes approves the order locally without any
     * server request.
     */
    private void showApproveDialog(int position)
    {
    	final Invoice order = orderAdapter.getItem(position);
    	if (order == null)
            return;

    	if (!new OrderManager().canApprove(ActivityZamowienia.this, order.invoiceId))
            return;
    	
        final Dialog dialog = new Dialog(ActivityZamowienia.this);
        dialog.setContentView(2131558469);
        
        final View.OnClickListener yesListener = v -> {
                ActivityZamowienia.this.approveOrder(order);
                dialog.dismiss();
        };
       
        final View.OnClickListener noListener = v -> {
                dialog.dismiss();
        };
        
    	TextView titleText = (TextView)dialog.findViewById(2131362536);
    	titleText.setText("Czy chcesz zatwierdzi\u0107 zam\u00f3wienie?");
        
    	Button yesButton = (Button)dialog.findViewById(2131361931);
    	yesButton.setOnClickListener(yesListener);
    	
    	Button noButton = (Button)dialog.findViewById(2131361917);
    	noButton.setOnClickListener(noListener);
    	
    	AppUtils.showDialogFullWidth(this, dialog);
    }

    /**
     * Confirms the document in the local database, passing BigDecimal.ZERO and false. The list
     * reloads even when confirmation throws, so it shows what the database now holds.
     */
    private void approveOrder(Invoice order)
    {
    	final TuraDatabase db = DatabaseAdapter.getInstance();
        try
	   	{
	    	db.confirmDocument(order, BigDecimal.ZERO, false);
	   	}
	   	catch (Exception ex)
	   	{ AppUtils.showErrorAlert(this, ex.getMessage()); }
	   	reloadOrders();

    }

    private void showDeleteDialog(int position)
    {
    	final Invoice order = orderAdapter.getItem(position);

    	// When canDelete refuses, no dialog appears.
    	if (!new OrderManager().canDelete(ActivityZamowienia.this, order.invoiceId))
            return;
    	
        final Dialog dialog = new Dialog(ActivityZamowienia.this);
        dialog.setContentView(2131558469);
        
        final View.OnClickListener yesListener = v -> {
                ActivityZamowienia.this.deleteOrder(order);
                dialog.dismiss();
        };
       
        final View.OnClickListener noListener = v -> {
                dialog.dismiss();
        };
        
    	TextView titleText = (TextView)dialog.findViewById(2131362536);
    	titleText.setText("Czy chcesz usun\u0105\u0107 zam\u00f3wienie?");
        
    	Button yesButton = (Button)dialog.findViewById(2131361931);
    	yesButton.setOnClickListener(yesListener);
    	
    	Button noButton = (Button)dialog.findViewById(2131361917);
    	noButton.setOnClickListener(noListener);
    	
    	AppUtils.showDialogFullWidth(this, dialog);
    }
    
    /**
     * Opens the edit screen with the order id under ID_ZAMOWIENIA. createOrder uses the same
     * screen and key.
     */
    private void editOrder(int position)
    {
    	final Invoice order = orderAdapter.getItem(position);
    	if (order == null)
            return;

    	if (!new OrderManager().canEdit(ActivityZamowienia.this, order.invoiceId))
            return;
    	
        Intent actIntent = new Intent(ActivityZamowienia.this, ActivityZamowienieEdit.class);
        actIntent.putExtra("ID_ZAMOWIENIA", order.invoiceId);
        startActivity(actIntent);
    }
    
    /**
     * Deletes by id and shows any failure, then reloads in every case so a deleted row disappears
     * from the list.
     */
    private void deleteOrder(Invoice order)
    {
    	final TuraDatabase db = DatabaseAdapter.getInstance();
        try
	   	{
	    	db.deleteDocument(order.invoiceId);
	   	}
	   	catch (Exception ex)
	   	{ AppUtils.showErrorAlert(this, ex.getMessage()); }
	   	reloadOrders();
    }
    
    private void onSendError(VolleyError error)
    {
    	// A Volley error can carry a null message. showError then falls back to the generic query
    	// error text.
    	ActivityZamowienia.this.showError(error.getMessage());
    }

    private void onBackClicked(View v)
    {
    	onBackPressed();
    }
    
    private void onItemClicked(AdapterView parent, View view, int position, long id)
    {
    	ActivityZamowienia.this.openOrderDetails(position);
    }

    private void onAddClicked(View v)
    {
    	ActivityZamowienia.this.createOrder();
    }
    
    /**
     * Opens the order screen with the id of the row taken from the current adapter.
     */
    private void openOrderDetails(int position)
    {
    	final Invoice order = orderAdapter.getItem(position);
    	if (order == null)
            return;

        Intent actIntent = new Intent(ActivityZamowienia.this, ActivityZamowienie.class);
        actIntent.putExtra("ID_ZAMOWIENIA", order.invoiceId);
        startActivity(actIntent);
    }

    private void createOrder()
    {
        Intent actIntent = new Intent(ActivityZamowienia.this, ActivityZamowienieEdit.class);
        // Passes 0 where editOrder passes a real order id.
        actIntent.putExtra("ID_ZAMOWIENIA", 0);
        startActivity(actIntent);
    }
    
    /**
     * Expects JSON with result, msg and data fields. Result 0 stamps the sent document with
     * today's date. A msg containing both "Magazyn:" and "jest zablokowany." also stamps it and
     * shows an info alert. Any other response shows msg as an error. The list reloads in every
     * case, so a newly stamped order drops out when sent documents are hidden.
     */
    private void handleSendResponse(String response)
    {
    	// not 0, so an unreadable response is not taken as success
    	int result = -1;
    	String msg = "";

    	// Dismissed first, on every path, before any alert below is shown.
    	progressDialog.dismiss();
    	try
    	{
    	    JSONObject jsonObject = new JSONObject(response);
    	    // result is set before msg and data are read. A response of {"result":0} without msg
    	    // therefore shows the parse error, yet still takes the success branch and stamps the
    	    // order.
    	    result = jsonObject.getInt("result");
    	    msg = jsonObject.getString("msg");
    	    String data = jsonObject.getString("data");
    	}
    	catch (Exception ex)
    	{ AppUtils.showErrorAlert(this, ex.getMessage()); }
    	
    	if (result == 0)
    	{
        	TuraDatabase db = DatabaseAdapter.getInstance();
        	try
        	{
        		// The document is fetched again by the id saved in sendOrder instead of using a
        		// list row, because the list may have been rebuilt since.
        		Invoice order = db.getDocument(sentOrderId);
        		db.changeDocumentSentDate(order, AppUtils.currentDate());
        	}
        	catch (Exception ex)
        	{ AppUtils.showErrorAlert(this, ex.getMessage()); }
    	}
    	else if (msg.contains("Magazyn:") && msg.contains("jest zablokowany."))
      	{
        	// magazyn jest zablkowany, zamowienie mozna dodac, ale nie z rezerwacja
    		TuraDatabase db = DatabaseAdapter.getInstance();
        	try
        	{
        		Invoice order = db.getDocument(sentOrderId);
        		db.changeDocumentSentDate(order, AppUtils.currentDate());
        	    AppUtils.showInfoAlert(ActivityZamowienia.this, "Magazyn realizacji zam\u00f3wie\u0144 jest zablokowany - zam\u00f3wienie zosta\u0142o dodane bez rezerwacji.");
        	}
        	catch (Exception ex)
        	{ AppUtils.showErrorAlert(this, ex.getMessage()); }    		
      	}
    	else
      	{
    		AppUtils.showErrorAlert(this, msg);
    	}
    	reloadOrders();
    }

    /**
     * Dismisses the progress dialog and reloads the list. A non-empty message is passed to
     * ErrorReporter.report. Only an empty or null message shows the generic query error alert.
     */
    private void showError(String error)
    {
    	progressDialog.dismiss();
    	reloadOrders();
    	
        if (!TextUtils.isEmpty(error))
            try { ErrorReporter.report(ActivityZamowienia.this, this.getLocalClassName(), error); }
            catch (Exception ex)
            { AppUtils.showErrorAlert(this, ex.getMessage()); }
        else
            AppUtils.showErrorAlert(this, ServerConfig.queryErrorMessage);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Reloads on each return, so the list reflects the database after any screen started from
    	// here closes. Focus then goes to the list rather than the search box.
    	reloadOrders();
    	ordersList.requestFocus();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(2131558446);
        // initViews runs before settings and requestQueue exist. Neither is used until
        // reloadOrders runs from onResume or a send starts.
        initViews();
        settings = new AppPreferences(this);
        requestQueue = Volley.newRequestQueue(this);
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the queue's dispatchers once the screen is destroyed.
        requestQueue.stop();
    }
}
