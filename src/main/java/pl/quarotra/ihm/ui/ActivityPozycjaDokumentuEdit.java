/*
 * Edits one line of a sales document or order. It loads the document, customer and product from
 * the local database, then fills five linked numeric fields: net price, discount percent, unit
 * price after discount, quantity and line total. Each field's text watcher calls one recalculation
 * method, which reads all five fields through readInputs and rewrites the fields that depend on
 * the changed one, while the aktualizacja flag stops the watchers those writes fire. onCreate
 * reads the extras and preferences before setupButtons, loadPosition runs once from onResume, and
 * savePosition applies the minimum price and returns the saved item id to the caller.
 */
package pl.quarotra.ihm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.sales.model.DiscountRule;
import app.sales.model.Customer;
import app.sales.model.DocumentItem;
import app.sales.model.DocumentLine;
import app.sales.model.Invoice;
import app.sales.model.PurchasePrice;

import app.database.DatabaseAdapter;
import app.database.TuraDatabase;

import app.main.ui.BarcodeActivity;

import pl.quarotra.ihm.R;

import java.math.BigDecimal;
import java.util.List;

public class ActivityPozycjaDokumentuEdit extends BarcodeActivity
{
    Handler mHandler = new Handler();
    private int idDokumentu;   
    /**
     * Zero when no ID_POZYCJI extra is passed, which loadPosition treats as a new line; a positive
     * value loads that stored item and replaces idTowaru with the item's product.
     */
    private int idPozycji;   
    Invoice dokument;    
    private DocumentLine pozycja;
    private boolean zamowienie;
    private AppPreferences settings;
  	private int idTowaru;
    private int idCennika;
    /**
     * Net price before discount, as read from cenaEdit; savePosition stores this value, not the
     * unit price, together with rabatProcent.
     */
    private double cenaNetto;          
    private double rabatProcent;       
    /**
     * Set when the price or discount is changed by hand and stored with the item; for an existing
     * item both start from its fixedPrice and fixedDiscount.
     */
    private boolean cenaZmieniona;      
    private boolean rabatZmieniony;     
  	private double cenaJednostkowa;
    private double ilosc;
    private double wartoscRazem;
    /**
     * Net cost of the first purchase price listed for the product, or 0 when there is none;
     * recalcMargin compares the unit price against it.
     */
    private double cenaKatalogowa;
    /**
     * Margin as a percent of the unit price, shown in label_Przeceniono; it stays 0 when either
     * price is not positive.
     */
    private double rabatWartosc;
    /**
     * Net minimum derived from goodsPrice.minPrice and the VAT rate; it stays 0 when the product
     * has no price record or the conversion returns null.
     */
    private double cenaMinimalna;
    private EditText cenaEdit;
    private EditText rabatEdit;
    private EditText cenaJednostkowaEdit;
    private EditText iloscEdit;
    private EditText wartoscEdit;
    // Set while fields are recalculated, so the text watchers do not trigger each other
    private boolean aktualizacja = false;
    
    /**
     * Wires the buttons and hides controls according to AppPreferences, so settings must already
     * be assigned. The history button is hidden when the plan type equals "Podstawowy", ignoring
     * case. Each of the two panels is hidden when its preference (purchase prices or product
     * details) is off.
     */
    private void setupButtons() 
    {
        Button btn = (Button)findViewById(R.id.buttonSwiezeCeny);
        if (btn != null)
        {
  	  		if (settings.getPlanType().equalsIgnoreCase("Podstawowy"))
  			{
  	  			btn.setVisibility(Button.GONE);
  			}
  	  		else
  	  		{
  	  			btn.setOnClickListener((view) -> onHistoryClick(view));
  	  		}
        }

        btn = (Button) findViewById(R.id.buttonSave);
        if (btn != null)
        {
        	btn.setOnClickListener((view) -> onSaveClick(view));
        }         
        
        btn = (Button)findViewById(R.id.buttonCancel);
        if (btn != null)
        { 	  
        	btn.setOnClickListener((view) -> onCancelClick(view));
        }
        
        LinearLayout lay = (LinearLayout)findViewById(R.id.PanelPrzyciskowDziennychNocnych);
        if (lay != null)
        {
        	if (!settings.isPurchasePricesShown())
        		lay.setVisibility(LinearLayout.GONE);
        }
        lay = (LinearLayout)findViewById(R.id.panelPushNotification);
        if (lay != null)
        {
        	if (!settings.isProductDetailsShown())
        		lay.setVisibility(LinearLayout.GONE);
        }
    }
    
    private void onHistoryClick(View view)
    {
      	openProductHistory();
    }    
    private void onSaveClick(View view)
    {
      	savePosition();
    }    
    private void onCancelClick(View view)
    {
      	closeActivity();
    }    
          
	/**
	 * Reads the document, its customer and the product for the chosen price list, fills the labels
	 * and fields, and attaches the watchers. Each field gets its starting text before its own
	 * watcher is added, so that first setText does not start a recalculation. Any exception, such
	 * as a missing document, ends loading with an error alert and leaves the remaining fields
	 * unset.
	 */
	private void loadPosition()
	{
		TuraDatabase bazaDanych = DatabaseAdapter.getInstance();
		try
		{
	    	dokument  = bazaDanych.getDocument(idDokumentu);
    		Customer kontrahent = bazaDanych.getContractor(dokument.customerId);
    		DocumentItem pozycjaDokumentu = null;
    		// An existing item decides the product, overriding the ID_TOWARU extra.
    		if (idPozycji > 0)
    		{
    			pozycjaDokumentu = bazaDanych.getDocumentItem((long) idPozycji);
        		idTowaru = pozycjaDokumentu.productId;
    		}
    		pozycja = bazaDanych.getProduct(idTowaru, idCennika);
    		cenaKatalogowa = 0;
    		rabatWartosc = 0;

			// Only the first returned purchase price is used, in whatever order the list comes
			// back.
			List<PurchasePrice> ceny = bazaDanych.listPurchasePrices(null, null, pozycja.productId);
			if (!ceny.isEmpty())
	        	cenaKatalogowa = ceny.get(0).netCost.doubleValue();

    		cenaMinimalna = 0;
    		if (pozycja.goodsPrice != null)
    		{	    			
  	          	BigDecimal cenaMinimalnaNetto = AppUtils.calculateNetPrice("B", pozycja.goodsPrice.minPrice, BigDecimal.ONE, BigDecimal.ZERO, pozycja.vatRate, "N");
  	          	if (cenaMinimalnaNetto != null)
  	        		cenaMinimalna =  cenaMinimalnaNetto.doubleValue();
    		}
    		TextView label = (TextView)findViewById(R.id.static_Label_Title);
    		if (label != null)
    		{
    			if (zamowienie)
    				label.setText("Pozycja zamówienia");
    			else
    				label.setText("Pozycja dokumentu");
    		}
    		label = (TextView)findViewById(R.id.label_KodTowaru);
    		if (label != null)
    			label.setText(AppUtils.nullToEmpty(pozycja.productCode)); 
    		label = (TextView)findViewById(R.id.label_NazwaTowaru);
    		if (label != null)
    			label.setText(AppUtils.nullToEmpty(pozycja.productName)); 
    		label = (TextView)findViewById(R.id.label_Magazyn);
    		if (label != null)
    			label.setText(AppUtils.nullToEmpty(pozycja.symbol)); 
     		label = (TextView)findViewById(R.id.label_StawkaVAT);
    		if (label != null)
    			label.setText(AppUtils.formatPercentDecimal(pozycja.vatRate));    	

    		if (pozycja.goodsPrice != null)    	
    		{
    			label = (TextView)findViewById(R.id.label_KodKreskowy);
    			if (label != null)
    				label.setText(AppUtils.nullToEmpty(pozycja.goodsPrice.barcode));
    			label = (TextView)findViewById(R.id.label_CenaKatalogowa);
    			if (label != null)
    				label.setText(AppUtils.formatMoneyBoxed(cenaKatalogowa)); 
     			label = (TextView)findViewById(R.id.label_Przeceniono);
    			if (label != null)
    				label.setText(AppUtils.formatPercent(rabatWartosc)); 
    			label = (TextView)findViewById(R.id.label_CenaNetto);
    			if (label != null)
    				label.setText(AppUtils.formatMoney(pozycja.goodsPrice.netPrice)); 
    			label = (TextView)findViewById(R.id.label_CenaBrutto);
    			if (label != null)
    				label.setText(AppUtils.formatMoney(pozycja.goodsPrice.grossPrice)); 
     			label = (TextView)findViewById(R.id.label_MinCena);
    			if (label != null)
    				label.setText(AppUtils.formatMoney(pozycja.goodsPrice.minPrice));
   		    		
    		}
  			// A new line starts with both flags false, so a price and discount the user never
  			// touches are saved as not fixed.
  			cenaZmieniona    = (pozycjaDokumentu != null) && pozycjaDokumentu.fixedPrice;
  			rabatZmieniony   = (pozycjaDokumentu != null) && pozycjaDokumentu.fixedDiscount;
	        
  			cenaEdit = (EditText)findViewById(R.id.edit_Cena);
  			if (cenaEdit != null)
  			{
  				if (pozycjaDokumentu != null)
  					cenaEdit.setText(AppUtils.formatAmount(pozycjaDokumentu.netPrice));
  				else if (pozycja.goodsPrice != null)
  					cenaEdit.setText(AppUtils.formatAmount(pozycja.goodsPrice.netPrice));
  				else
  					cenaEdit.setText(AppUtils.formatAmount(BigDecimal.ZERO));

  				cenaEdit.addTextChangedListener(new TextWatcher() 
  				{
                	@Override
                  	public void afterTextChanged(Editable s) {}
                  	@Override
                  	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                  	@Override
                  	public void onTextChanged(CharSequence s, int start, int before, int count)
                  	{
            			recalcUnitPrice();
                	}
                });    	        
  			}
  			rabatEdit = (EditText)findViewById(R.id.edit_Rabat);
  			if (rabatEdit != null)
  			{
  				if (pozycjaDokumentu != null)
  					rabatEdit.setText(AppUtils.formatAmount(pozycjaDokumentu.discount));
  				else
  					rabatEdit.setText(AppUtils.formatAmount(BigDecimal.ZERO));
  					
  				rabatEdit.addTextChangedListener(new TextWatcher() 
  				{
                	@Override
                  	public void afterTextChanged(Editable s) {}
                  	@Override
                  	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                  	@Override
                  	public void onTextChanged(CharSequence s, int start, int before, int count)
                  	{
            			recalcFromDiscount();
                	}
                });   
  				// For a non-editable product the discount, unit price and total fields are
  				// disabled and shown in red; net price and quantity stay editable.
  				if (!pozycja.editable)
  				{
  					rabatEdit.setEnabled(false);
  					rabatEdit.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
  				}
  			}
  			cenaJednostkowaEdit = (EditText)findViewById(R.id.edit_CenaJednostkowa);
  			if (cenaJednostkowaEdit != null)
  			{
  				if (pozycjaDokumentu != null)
  					cenaJednostkowaEdit.setText(AppUtils.formatAmount(pozycjaDokumentu.netPriceAfterDiscount));
  				else if (pozycja.goodsPrice != null)
  					cenaJednostkowaEdit.setText(AppUtils.formatAmount(pozycja.goodsPrice.netPrice));
  				else
  					cenaJednostkowaEdit.setText(AppUtils.formatAmount(BigDecimal.ZERO));

  				cenaJednostkowaEdit.addTextChangedListener(new TextWatcher() 
  				{
                	@Override
                  	public void afterTextChanged(Editable s) {}
                  	@Override
                  	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                  	@Override
                  	public void onTextChanged(CharSequence s, int start, int before, int count)
                  	{
            			recalcDiscount();
                	}
                });   
  				if (!pozycja.editable)
  				{
  					cenaJednostkowaEdit.setEnabled(false);
  					cenaJednostkowaEdit.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
  				}
  			}
  			iloscEdit = (EditText)findViewById(R.id.edit_Ilosc);
  			if (iloscEdit != null)
  			{
  				if (pozycjaDokumentu != null)
  				{
  					if (zamowienie)
  						iloscEdit.setText(AppUtils.formatAmount(pozycjaDokumentu.orderedQuantity));
  					else
  						iloscEdit.setText(AppUtils.formatAmount(pozycjaDokumentu.quantity));
  				}
  				else
  					iloscEdit.setText(AppUtils.formatAmount(BigDecimal.ONE));

  				iloscEdit.addTextChangedListener(new TextWatcher() 
  				{
                	@Override
                  	public void afterTextChanged(Editable s) {}
                  	@Override
                  	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                  	@Override
                  	public void onTextChanged(CharSequence s, int start, int before, int count)
                  	{            		
            			recalcTotal();
            		}
                });   
  			}
	        label = (TextView)findViewById(R.id.label_Typ2);
	        if (label != null)
	        {
	        	label.setText(pozycja.unitOfMeasure);
	        }
  			wartoscEdit = (EditText)findViewById(R.id.edit_WartoscRazem);
  			if (wartoscEdit != null)
  			{
  				if (pozycjaDokumentu != null)
  					wartoscEdit.setText(AppUtils.formatAmount(pozycjaDokumentu.netTotal));
  				else
  				{
  					// For a new line the total is quantity times unit price; for example, the
  					// default quantity 1 and a net price of 12.50 give 12.50.
  					ilosc = parseEditValue(iloscEdit);
  					cenaJednostkowa = parseEditValue(cenaJednostkowaEdit);
  					wartoscRazem = AppUtils.roundToCents(ilosc*cenaJednostkowa);
  					wartoscEdit.setText( AppUtils.formatNumber(wartoscRazem));
  				}
  				wartoscEdit.addTextChangedListener(new TextWatcher() 
  				{
                	@Override
                  	public void afterTextChanged(Editable s) {}
                  	@Override
                  	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                  	@Override
                  	public void onTextChanged(CharSequence s, int start, int before, int count)
                  	{
            			recalcFromTotal();
                	}
                });  
  				if (!pozycja.editable)
  				{
  					wartoscEdit.setEnabled(false);
  					wartoscEdit.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
  				}
  			}  	            
  			// A new editable line takes its discount from a rule for the customer and the
  			// product's symbol, or else from the customer's general discount. The discount watcher
  			// is already attached, so this setText runs recalcFromDiscount and recomputes the unit
  			// price and total. For example, net 20.00 with a discount of 5 gives 19.00.
  			if (pozycjaDokumentu == null)
  			{
  				if (pozycja.editable)
  				{
    	  			DiscountRule upust = bazaDanych.findDiscountForSymbol(kontrahent.customerId, pozycja.symbol);
    	    		if (upust != null )
    	    			rabatEdit.setText( AppUtils.formatAmount(upust.discount));
    	    		else
    	    			rabatEdit.setText( AppUtils.formatAmount(kontrahent.discount));
  				}
  			}
  			// Starts the margin label from the unit price actually shown, which may differ from
  			// the stored one after the discount above.
  			Double wartosc = parseEditValue(cenaJednostkowaEdit);
	        if (wartosc != null)
	        {
	    		cenaJednostkowa = wartosc; 
    			recalcMargin();
    		}
			iloscEdit.requestFocus();
			iloscEdit.selectAll();     		
		}
		catch (Exception e)
		{
        	AppUtils.showErrorAlert(this, e.getMessage());
		}
    }     
/**
 * Example: a unit price of 10.00 and a catalog cost of 8.00 give (10 - 8) * 100 / 10 = 20.00
 * percent. The guard on the unit price avoids dividing by zero.
 */
private void recalcMargin()
{
	if ((cenaJednostkowa > 0.0) && (cenaKatalogowa > 0.0))
	{
		rabatWartosc = AppUtils.roundToCents((cenaJednostkowa - cenaKatalogowa)*100/cenaJednostkowa);
	}
	else
	{
		rabatWartosc =0.0;
	}
	TextView label = (TextView)findViewById(R.id.label_Przeceniono);
	if (label != null)
		label.setText(AppUtils.formatPercent(rabatWartosc)); 
}
/**
 * Returns null for empty text, for anything Double.parseDouble rejects, and for a null field,
 * since every exception is swallowed.
 */
private Double parseEditValue(EditText pole)
{
	Double wartosc = null;
	try
	{ 
		wartosc = Double.parseDouble(pole.getText().toString()); 
	}
	 catch (Exception e) 
	{ }
	return wartosc;
}
/**
 * Parses the five fields in a fixed order into the matching fields and stops at the first one that
 * fails, returning false; values parsed before the failure are already overwritten. The margin
 * label is refreshed as soon as the unit price is read. Because every recalculation starts here,
 * none of them does anything while any field is empty or unreadable.
 */
private boolean readInputs()
{
    Double wartosc = parseEditValue(cenaEdit);
    if (wartosc == null)
    	return false;
	cenaNetto = wartosc;
	wartosc = parseEditValue(rabatEdit);
    if (wartosc == null)
    	return false;
    rabatProcent = wartosc;
    wartosc = parseEditValue(cenaJednostkowaEdit);
    if (wartosc == null)
    	return false;
    cenaJednostkowa = wartosc;
    recalcMargin();
	wartosc = parseEditValue(iloscEdit);
    if (wartosc == null)
    	return false;
    ilosc = wartosc;
	wartosc = parseEditValue(wartoscEdit);
    if (wartosc == null)
    	return false;
    wartoscRazem = wartosc;
    return true;
}  
/**
 * Runs when the net price changes. The discount amount is rounded first and then subtracted: net
 * 12.50 with 10 percent gives 12.50 - 1.25 = 11.25, and a quantity of 3 gives a total of 33.75.
 * Setting the flag and clearing it in finally keeps the setText calls below from re-entering, and
 * re-enables the watchers even after an exception.
 */
private void recalcUnitPrice()
{
	if (!aktualizacja)
	{
		aktualizacja = true;
		try
    	{
			if (readInputs())
			{
				cenaJednostkowa = AppUtils.roundToCents(cenaNetto - AppUtils.roundToCents(cenaNetto*rabatProcent/100));
				cenaJednostkowaEdit.setText(AppUtils.formatNumber(cenaJednostkowa));
				wartoscRazem = AppUtils.roundToCents(cenaJednostkowa*ilosc);
				wartoscEdit.setText(AppUtils.formatNumber(wartoscRazem));
				cenaZmieniona = true;
			}
		}
		finally
    	{
			aktualizacja = false;
    	}      		  
	}
}
/**
 * Runs when the unit price changes and derives the discount from it; for example, net 20.00 and
 * unit 15.00 give 25.00 percent. With a zero net price the discount is left as it is and only the
 * total is recomputed.
 */
private void recalcDiscount()
{
	if (!aktualizacja)
	{
		aktualizacja = true;
		try
    	{
			if (readInputs())
			{
				if (cenaNetto > 0.0)
				{
					rabatProcent = AppUtils.roundToCents((cenaNetto - cenaJednostkowa)*100/cenaNetto);
					rabatEdit.setText(AppUtils.formatNumber(rabatProcent));
					rabatZmieniony = true;
				}
				wartoscRazem = AppUtils.roundToCents(cenaJednostkowa*ilosc);
				wartoscEdit.setText(AppUtils.formatNumber(wartoscRazem));
			}
		}
		finally
    	{
			aktualizacja = false;
    	}  
	}		    	
}
/**
 * Runs when the quantity changes and rewrites only the total; for example, unit 11.25 times 4
 * gives 45.00.
 */
private void recalcTotal()
{
	if (!aktualizacja)
	{
		aktualizacja = true;
		try
    	{
			if (readInputs())
			{
				wartoscRazem = AppUtils.roundToCents(cenaJednostkowa*ilosc);
				wartoscEdit.setText(AppUtils.formatNumber(wartoscRazem)); 
			}
		}
    	finally
    	{
    		aktualizacja = false;
    	}           		
	}        	    	
}
/**
 * Runs when the discount changes and sets the unit price to net times (1 - discount/100); for
 * example, 20.00 with 25 gives 15.00. This rounds once, whereas recalcUnitPrice rounds the
 * discount amount separately, so the two paths may round a cent apart.
 */
private void recalcFromDiscount()
{
	if (!aktualizacja)
	{
		aktualizacja = true;
		try
    	{
			if (readInputs())
			{
				cenaJednostkowa = AppUtils.roundToCents(cenaNetto*(1 - rabatProcent/100));
				cenaJednostkowaEdit.setText(AppUtils.formatNumber(cenaJednostkowa));
				wartoscRazem = AppUtils.roundToCents(cenaJednostkowa*ilosc);
				wartoscEdit.setText(AppUtils.formatNumber(wartoscRazem));
				rabatZmieniony = true;
			}
		}
    	finally
    	{
    		aktualizacja = false;
    	}           		
    }		
}
/**
 * Runs when the total changes and works backwards: a total of 45.00 over a quantity of 3 gives a
 * unit price of 15.00, and with net 20.00 the discount becomes (1 - 15/20) * 100 = 25.00. A
 * quantity of zero or less sets the unit price to 0 without updating its field and clears
 * cenaZmieniona. The discount step is skipped when the net price is 0.
 */
private void recalcFromTotal()
{
	if (!aktualizacja)
	{
		aktualizacja = true;
		try
    	{
    		if (readInputs())
    		{
    			if (ilosc > 0.0)
    			{
    				cenaJednostkowa = AppUtils.roundToCents(wartoscRazem/ilosc);
    				cenaJednostkowaEdit.setText(AppUtils.formatNumber(cenaJednostkowa));
    			}
    			else
    			{
    				cenaJednostkowa = 0.0;
        			cenaZmieniona = false;
    			}
   				if (cenaNetto > 0.0)
   				{
   					rabatProcent = AppUtils.roundToCents((1.0 - (cenaJednostkowa/cenaNetto))*100);
   					rabatEdit.setText(AppUtils.formatNumber(rabatProcent));
   					rabatZmieniony = true;
   				}
    		}
    	}
    	finally
    	{
    		aktualizacja = false;
    	}         		
    }		
}  
/**
 * Reloads the document and customer instead of using the loaded copies, and returns without a
 * message if either one is missing. The history screen receives the customer's externalId and the
 * product code rather than numeric ids, so pozycja must already be loaded.
 */
private void openProductHistory()
{
 	TuraDatabase bazaDanych = DatabaseAdapter.getInstance();
 	try
    {
    	Invoice dokument  = bazaDanych.getDocument(idDokumentu);
    	if (dokument == null)
    		return;
    	
    	Customer kontrahent = bazaDanych.getContractor(dokument.customerId);
    	if (kontrahent == null) 
    		return;
      	
        Intent intent = new Intent(this, ActivityTowaryHistoria.class);
        intent.putExtra ("ID_KONTRAHENTA", kontrahent.externalId);
        intent.putExtra ("ID_TOWARU", pozycja.productCode);
        startActivity(intent);
    }
    catch (Exception e)
    {
    	AppUtils.showErrorAlert(this, e.getMessage());
    }   		
}
/**
 * Hides the keyboard before finishing, both on cancel and after a successful save.
 */
private void closeActivity()
{
	super.hideKeyboard();
	finish();
}
/**
 * Does nothing when any field fails to parse. When the unit price is below the minimum, the
 * minimum is saved as the net price with no discount. For example, unit 9.00 against a minimum of
 * 10.00 stores net 10.00 and discount 0, with the price marked as fixed. Otherwise the net price
 * and discount are stored as entered.
 */
private void savePosition()
{
	if (readInputs())
	{
		if (cenaJednostkowa < cenaMinimalna)
		{
    		cenaNetto = cenaMinimalna;
    		cenaZmieniona = true;
    		rabatProcent = 0.0;
    		rabatZmieniony = false;
		}
		TuraDatabase bazaDanych = DatabaseAdapter.getInstance();
	    try
	    {
	     	// addDocumentItem returns the stored item's id, which goes back with the product id in
	     	// the RESULT_OK intent. On an exception the alert is shown and the screen stays open.
	     	idPozycji = bazaDanych.addDocumentItem(bazaDanych.getDocument(idDokumentu), 
	     			                                                     idTowaru, 
	     			                                                     BigDecimal.valueOf(this.cenaNetto),
		      		                                                     this.idCennika, 
		      		                                                     BigDecimal.valueOf(this.ilosc), 
		      		                                                     BigDecimal.valueOf(this.rabatProcent), 
		      		                                                     this.cenaZmieniona ,
		      		                                                     this.rabatZmieniony,
		      		                                                     false).intValue();
	     	Intent intent = new Intent();
            intent.putExtra("ID_TOWARU", idTowaru);
            intent.putExtra("ID_POZYCJI", idPozycji);
            setResult(RESULT_OK, intent);
     	    closeActivity();
	    }
	    catch (Exception e)
	    {
	    	AppUtils.showErrorAlert(this, e.getMessage());
	    }
	}
}
@Override
protected void onCreate (Bundle savedInstanceState) 
{
	super.onCreate (savedInstanceState);
	setContentView(R.layout.activity_custom_pozycja_dokumentu);
 		
	// Missing extras leave the ids at 0, and an idPozycji of 0 means a new line.
	Bundle extras = getIntent().getExtras();
	if (extras != null)
	{
		zamowienie   = extras.getBoolean("CZY_ZAMOWIENIE", false);
		idDokumentu  = extras.getInt("ID_DOKUMENTU", 0);
		idPozycji    = extras.getInt("ID_POZYCJI", 0);
		idTowaru     = extras.getInt("ID_TOWARU", 0);
		idCennika    = extras.getInt("ID_CENNIKA", 0);
    }
    // settings must exist before setupButtons reads it.
    settings = new AppPreferences(this);
    setupButtons();
}
@Override
protected void onResume() 
{
	super.onResume();
	// Loaded once: a return from the history screen keeps the edits, and no watchers are added again
	if (pozycja == null)
		loadPosition();
}    

}
