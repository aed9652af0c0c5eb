/*
 * Edits a WZ document: it creates the document when no id is passed, loads it with its contractor
 * and items, and lets the user change the contractor, price list, payment form, delivery address
 * and comment. onCreate only reads the ids and wires the views, and onResume calls loadDocument,
 * so every return from the contractor, goods or item screens reloads the document and the list.
 * Each spinner choice and each comment keystroke is written to the database at once through the
 * set helpers. The fields document, documentId, contractorId and priceListId are shared by these
 * steps. Closing, approving or going back runs discardIfEmpty, which deletes a document still
 * lacking a customer.
 */
package pl.quarotra.ihm.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.adapters.NumberedListAdapter;
import app.main.ui.BarcodeActivity;
import app.core.AppUtils;
import app.core.OrderManager;
import app.sales.model.Customer;
import app.sales.model.Document;
import app.sales.model.DocumentItem;
import app.sales.model.IdNamePair;
import app.sales.model.IdNamePairList;
import app.sales.model.Invoice;
import pl.quarotra.ihm.R;
import app.database.DatabaseAdapter;
import app.database.TuraDatabase;

import java.math.BigDecimal;

/**
 * Screen for editing a WZ document: contractor, details and items.
 */
public class ActivityDokumentEdit extends BarcodeActivity {

	/**
	 * Filled only by updateTotals, from the items currently held by the adapter.
	 */
	private TextView totalAmountView;
	private TextView totalTaxView;

	/**
	 * Null until the first loadDocument; re-read by loadDocument and saveDocument, and most
	 * helpers dereference it without a null check.
	 */
	private Invoice document;
	/**
	 * Zero means no document yet; loadDocument then creates one and keeps its id here, and
	 * onSaveInstanceState carries it across recreation.
	 */
	private int documentId = 0;
	/**
	 * Comes from the ID_KONTRAHENTA extra, the loaded document or the picker result; below 1 the
	 * goods picker refuses to open.
	 */
	private int contractorId = 0;
	private Customer contractor;
	/**
	 * First taken from the contractor, then overridden by the document's own price list or a
	 * spinner choice; forwarded to the goods and item screens.
	 */
	private int priceListId = 0;

	private LinearLayout detailsLayout;
	private EditText contractorField;
	private Spinner priceListSpinner;
	private Spinner paymentFormSpinner;
	private Spinner deliveryAddressSpinner;
	private EditText commentField;
	private Button detailsButton;

	private NumberedListAdapter itemAdapter;
	private ListView itemsList;
	/**
	 * Assigned in loadDocument and onActivityResult; discardIfEmpty relies on it being set.
	 */
	private TuraDatabase database;

	/**
	 * Reloads even when the delete fails, so the list and totals always show what the database
	 * holds.
	 */
	private void deleteItem(DocumentItem item) {
		TuraDatabase db = DatabaseAdapter.getInstance();
		try {
			db.deleteDocumentItem(document, item, false);
		} catch (Exception e) {
			AppUtils.showErrorAlert(this, e.getMessage());
		}
		loadDocument();
	}

	/**
	 * finishEditing runs whether or not confirmation succeeded, so the screen closes either way
	 * after any error alert.
	 */
	private void saveDocument () {
		TuraDatabase db = DatabaseAdapter.getInstance();
		try {
			// The spinners write the payment form without reloading the document, so it is read
			// afresh: its payment form decides the cash receipt.
			document = db.getDocument(documentId);
			db.confirmDocument(document, document.netValue, false);
		} catch (Exception e) {
			AppUtils.showErrorAlert(this, e.getMessage());
		}
		finishEditing();
	}

	/**
	 * The item screen works on the database directly; this screen sees its changes through the
	 * reload in onResume.
	 */
	private void openItemEdit(int productId, int documentItemId) {
		Intent intent = new Intent(ActivityDokumentEdit.this, ActivityPozycjaDokumentuEdit.class);
		intent.putExtra("CZY_ZAMOWIENIE", false);
		intent.putExtra("ID_DOKUMENTU", document.invoiceId);
		intent.putExtra("ID_POZYCJI", documentItemId);
		intent.putExtra("ID_TOWARU", productId);
		intent.putExtra("ID_CENNIKA", priceListId);
		startActivity(intent);
	}
	/**
	 * A null item at the position is ignored rather than opening an empty edit screen.
	 */
	private void openItemAt(int position) {
		DocumentItem item = itemAdapter.getItem(position);
		if (item != null) {
			openItemEdit(item.productId, item.documentItemId);
		}
	}

	/**
	 * Tax per item is gross minus net. Example: items of gross 123.00 / net 100.00 and gross 10.80
	 * / net 10.00 give a total of 133.80 and tax of 23.80. With no adapter or no items both show
	 * zero.
	 */
	private void updateTotals() {
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		if (itemAdapter != null) {
			int count = itemAdapter.getCount();
			for (int i = 0; i < count; i++) {
				DocumentItem item = itemAdapter.getItem(i);
				if (item != null) {
					totalAmount = totalAmount.add(item.grossTotal);
					totalTax = totalTax.add(item.grossTotal.subtract(item.netTotal));
				}
			}
		}
		totalAmountView.setText(AppUtils.formatMoney(totalAmount));
		totalTaxView.setText(AppUtils.formatMoney(totalTax));
	}

	/**
	 * Flips the details panel between VISIBLE and GONE and keeps the button caption in step.
	 */
	private void toggleDetails() {
		if (detailsLayout.getVisibility() == LinearLayout.VISIBLE) {
			detailsLayout.setVisibility(LinearLayout.GONE);
		} else {
			detailsLayout.setVisibility(LinearLayout.VISIBLE);
		}
		updateDetailsButton();
	}

	private void updateDetailsButton() {
		if (detailsLayout.getVisibility() == LinearLayout.VISIBLE) {
			detailsButton.setText("UKRYJ SZCZEGÓŁY...");
		} else {
			detailsButton.setText("POKAŻ SZCZEGÓŁY...");
		}
	}
	/**
	 * Used when an existing document is opened, so its details start collapsed.
	 */
	private void hideDetails() {
		detailsLayout.setVisibility(LinearLayout.GONE);
		updateDetailsButton();
	}

	// A document without a contractor is removed when leaving the screen
	private void discardIfEmpty() {
		// Called on close, after approval and on back; a failed delete shows an alert but the
		// screen still leaves.
		if (document.customerId < 1) {
			try {
				database.deleteDocument(document.invoiceId);
			} catch (Exception e) {
				AppUtils.showErrorAlert(this, e.getMessage());
			}
		}
	}

	/**
	 * The item is captured now, so the yes button deletes that object even if the list is reloaded
	 * while the dialog is open.
	 */
	private void confirmDeleteItem(final int position) {
		final DocumentItem item = itemAdapter.getItem(position);
		if (item == null) return;

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.partial_dialog_yesno);
		View.OnClickListener yesListener = v -> onDeleteConfirmed(item, dialog, v);
		View.OnClickListener noListener = v -> onDeleteCancelled(dialog, v);
		((TextView) dialog.findViewById(R.id.partial_dialog_yesno_text)).setText("Czy chcesz usunąć pozycję?");
		(dialog.findViewById(R.id.dialog_btn_yes)).setOnClickListener(yesListener);
		(dialog.findViewById(R.id.dialog_btn_no)).setOnClickListener(noListener);
		AppUtils.showDialogFullWidth(this, dialog);
	}
	/**
	 * Request code 1 is the one onActivityResult checks for the chosen contractor.
	 */
	private void openContractorPicker() {
		Intent intent = new Intent(ActivityDokumentEdit.this, ActivityKontrahenciWybor.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Items need a contractor first; document must already be loaded because its invoiceId is
	 * passed on.
	 */
	private void openGoodsPicker() {
		if (contractorId < 1) {
			AppUtils.showErrorAlert(this, "Kontrahent nie został wybrany!");
			return;
		}
		Intent intent = new Intent(ActivityDokumentEdit.this, ActivityTowaryWybor.class);
		intent.putExtra("CZY_ZAMOWIENIE", false);
		intent.putExtra("ID_DOKUMENTU", document.invoiceId);
		intent.putExtra("ID_CENNIKA", priceListId);
		startActivity(intent);
	}

	private void finishEditing() {
		discardIfEmpty();
		super.hideKeyboard();
		finish();
	}

	/**
	 * When canApprove returns false nothing is shown; a yes answer leads to saveDocument and then
	 * the screen closes.
	 */
	private void confirmApprove() {
		OrderManager accessRights = new OrderManager();
		if (!accessRights.canApprove(this, document.invoiceId)) return;

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.partial_dialog_yesno);
		View.OnClickListener yesListener = v -> onApproveConfirmed(dialog, v);
		View.OnClickListener noListener = v -> onApproveCancelled(dialog, v);
		((TextView) dialog.findViewById(R.id.partial_dialog_yesno_text)).setText("Czy chcesz zatwierdzić dokument?");
		(dialog.findViewById(R.id.dialog_btn_yes)).setOnClickListener(yesListener);
		(dialog.findViewById(R.id.dialog_btn_no)).setOnClickListener(noListener);
		AppUtils.showDialogFullWidth(this, dialog);
	}

	/**
	 * Writes the choice straight to the database; on failure the spinner keeps showing the new
	 * choice.
	 */
	private void setDeliveryAddress(IdNamePair value) {
		TuraDatabase db = DatabaseAdapter.getInstance();
		try {
			db.changeDeliveryAddress(document, value.getNumericId());
		} catch (Exception e) {
			AppUtils.showErrorAlert(this, e.getMessage());
		}
	}

	/**
	 * priceListId changes before the database call, so it holds the new id even if the call
	 * throws.
	 */
	private void setPriceList(IdNamePair value) {
		TuraDatabase db = DatabaseAdapter.getInstance();
		try {
			priceListId = value.getNumericId();
			db.changeDocumentPriceList(document.invoiceId, priceListId);
		} catch (Exception e) {
			AppUtils.showErrorAlert(this, e.getMessage());
		}
	}

	private void setPaymentForm(IdNamePair value) {
		TuraDatabase db = DatabaseAdapter.getInstance();
		try {
			db.changeDocumentPaymentForm(document.invoiceId, value.getNumericId());
		} catch (Exception e) {
			AppUtils.showErrorAlert(this, e.getMessage());
		}
	}

	private void setComment(String value) {
		TuraDatabase db = DatabaseAdapter.getInstance();
		try {
			db.changeDocumentComment(document, value);
		} catch (Exception e) {
			AppUtils.showErrorAlert(this, e.getMessage());
		}
	}

	/**
	 * Only looks up views and attaches listeners; no data is loaded here.
	 */
	private void initViews() {

		totalAmountView = findViewById(R.id.ZAMOWIENIE_EDIT_TOTAL_AMOUNT);
		totalTaxView = findViewById(R.id.ZAMOWIENIE_EDIT_TOTAL_TAX);

		detailsLayout = findViewById(R.id.dokument_edit_details_layout);

		contractorField = findViewById(R.id.ZAMOWIENIE_EDIT_CUSTOMER);
		// The contractor field takes no focus or typing; a tap opens the contractor picker
		// instead.
		contractorField.setFocusable(false);
		contractorField.setFocusableInTouchMode(false);
		contractorField.setOnClickListener(v -> onContractorClick(v));
		priceListSpinner = findViewById(R.id.ZAMOWIENIE_EDIT_PRICE_LIST);
		paymentFormSpinner = findViewById(R.id.ZAMOWIENIE_EDIT_WAREHOUSE);
		deliveryAddressSpinner = findViewById(R.id.ZAMOWIENIE_EDIT_PAYMENT_FORM);
		commentField = findViewById(R.id.ZAMOWIENIE_EDIT_COMMENT);
		detailsButton = findViewById(R.id.dokument_edit_details_button);
		detailsButton.setOnClickListener(v -> onDetailsClick(v));

		// The add, approve and close buttons are optional in the layout, hence the null checks.
		Button addArticleButton = findViewById(R.id.ZAMOWIENIE_EDIT_ADD_ARTICLE);
		if (addArticleButton != null) {
			addArticleButton.setOnClickListener(v -> onAddGoodsClick(v));
		}

		itemsList = findViewById(R.id.ZAMOWIENIE_LIST);
		itemsList.setOnItemClickListener((parent, v, position, id) -> onItemClick(parent, v, position, id));
		registerForContextMenu(itemsList);

		MaterialButton approveButton = findViewById(R.id.ZAMOWIENIE_APPROVE);
		if (approveButton != null) {
			approveButton.setOnClickListener(v -> onApproveClick(v));
		}
		MaterialButton closeButton = findViewById(R.id.ZAMOWIENIE_CLOSE);
		if (closeButton != null) {
			closeButton.setOnClickListener(v -> onCloseClick(v));
		}

		// Only the extra's id is known at this point, so a passed-in document starts with details
		// hidden.
		if (documentId > 0) hideDetails();
	}

	private void onDeleteConfirmed(DocumentItem item, Dialog dialog, View v) {
		deleteItem(item);
		dialog.dismiss();
	}
	private static void onDeleteCancelled(Dialog dialog, View v) {
		dialog.dismiss();
	}
	private void onApproveConfirmed(Dialog dialog, View v) {
		dialog.dismiss();
		saveDocument();
	}
	private static void onApproveCancelled(Dialog dialog, View v) {
		dialog.dismiss();
	}
	private void onContractorClick(View v) {
		openContractorPicker();
	}
	private void onDetailsClick(View v) {
		toggleDetails();
	}
	private void onAddGoodsClick(View v) {
		openGoodsPicker();
	}

	private void onItemClick(AdapterView parent, View v, int position, long id) {
		openItemAt(position);
	}
	private void onApproveClick(View v) {
		confirmApprove();
	}
	private void onCloseClick(View v) {
		finishEditing();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Loading is left to onResume, which always follows onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dokument_edit);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			documentId = extras.getInt("ID_DOKUMENTU", 0);
			contractorId = extras.getInt("ID_KONTRAHENTA", 0);
		}
		initViews();
		// Recreated (e.g. rotated), the screen goes on with the document it had already created.
		if (savedInstanceState != null)
			documentId = savedInstanceState.getInt("ID_DOKUMENTU", documentId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ID_DOKUMENTU", documentId);
	}

	/**
	 * The contractor's price list is read first so a new document is created with it. Example:
	 * contractor price list 3 and documentId 0 create a document with list 3; for an existing
	 * document whose price list is 5, priceListId ends as 5.
	 */
	private void loadDocument() {
		database = DatabaseAdapter.getInstance();

		try {
			if (contractorId > 0) {
				contractor = database.getContractor(contractorId);
				if (contractor != null && contractor.priceListId > 0) {
					priceListId = contractor.priceListId;
				}
			}

			if (documentId == 0) {
				// New documents are WZ in net mode, dated today for both dates.
				documentId = database.addDocument(Document.DocumentType.tdDokumentWZ, contractorId, priceListId, Invoice.NettoBruttoMode.bnNetto, 0, AppUtils.currentDate(), AppUtils.currentDate()).invoiceId;
			}
			// Runs before the views are filled so the caption matches the panel state set in
			// initViews.
			updateDetailsButton();

			document = database.getDocument(documentId);
			if (document != null) {
				priceListId = document.priceListIdRef;
				contractor = database.getContractor(document.customerId);
				if (contractor != null) {
					contractorId = contractor.customerId;
					contractorField.setText(contractor.name);
				}

				// A fresh adapter is built on every load from the database's current items.
				itemAdapter = new NumberedListAdapter(this, database.getDocumentItems(documentId));
				itemsList.setAdapter(itemAdapter);
			}

			TextView titleDocument = findViewById(R.id.ZAMOWIENIE_EDIT_TITLE);
			// Without a document the title falls back to a generic new-document text.
			titleDocument.setText(document == null ? "Nowy dokument" : document.title);
			TextView title2Document = findViewById(R.id.ZAMOWIENIE_EDIT_TITLE_2);
			title2Document.setText(document == null ?
					"WZ" :
		    		Document.DocumentType.tdDokumentWZ.toString());

			IdNamePairList priceListList = database.listPriceLists();
			ArrayAdapter<IdNamePair> priceListListAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					priceListList);
			priceListListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			priceListSpinner.setAdapter(priceListListAdapter);
			priceListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					setPriceList((IdNamePair) parent.getSelectedItem());
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// An id missing from the list yields position -1.
			IdNamePair listPriceSelected = priceListList.findById(priceListId);
			int listPricePosition = listPriceSelected != null ? priceListListAdapter.getPosition(listPriceSelected) : -1;
			priceListSpinner.setSelection(listPricePosition);

			IdNamePairList paymentFormList = database.listPaymentForms();
			ArrayAdapter<IdNamePair> paymentFormListAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					paymentFormList);
			paymentFormListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			paymentFormSpinner.setAdapter(paymentFormListAdapter);
			paymentFormSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					setPaymentForm((IdNamePair) parent.getSelectedItem());
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			IdNamePair paymentFormSelected = paymentFormList.findById(document.paymentFormId);
			int paymentFormPosition = paymentFormSelected != null ? paymentFormListAdapter.getPosition(paymentFormSelected) : -1;
			paymentFormSpinner.setSelection(paymentFormPosition);

			// Addresses are those of the document's customer, so they change when the contractor
			// does.
			IdNamePairList deliveryAddressList = database.getDeliveryAddressList(document.customerId);
			ArrayAdapter<IdNamePair> deliveryAddressListAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					deliveryAddressList);
			deliveryAddressListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			deliveryAddressSpinner.setAdapter(deliveryAddressListAdapter);
			deliveryAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					setDeliveryAddress((IdNamePair) parent.getSelectedItem());
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			IdNamePair deliveryAddressSelected = deliveryAddressList.findById(document.linkedId);
			int deliveryAddressPosition = deliveryAddressSelected != null ? deliveryAddressListAdapter.getPosition(deliveryAddressSelected) : -1;
			deliveryAddressSpinner.setSelection(deliveryAddressPosition);

			commentField.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// Every keystroke is saved, not only the final text.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					setComment(s.toString());
				}
			});
			// Setting the text fires the watcher above, so the loaded comment is written back
			// once.
			commentField.setText(document.comment);
		} catch (Exception e) {
			AppUtils.showErrorAlert(this, e.getMessage());
		}
		updateTotals();
	}

	/**
	 * Only a successful result of request 1 is handled; picking the current contractor again does
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				int customerId = data.getIntExtra("ID_KONTRAHENTA", 0);
				if (customerId != contractorId) {
					database = DatabaseAdapter.getInstance();
					try {
						// contractorId is updated only after the database change succeeds, then
						// the reload refreshes contractor, price list and addresses.
						database.changeDocumentContractor(documentId, customerId);
						contractorId = customerId;
						loadDocument();
					} catch (Exception e) {
						AppUtils.showErrorAlert(this, e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves without confirming, but a document without a customer is still deleted.
		discardIfEmpty();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the items list gets the item popup menu.
		if (v.getId() == R.id.ZAMOWIENIE_LIST) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.zamowienie_pozycja_popup_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Without position info the selection is consumed and nothing happens.
		if (info == null) return true;

		int menuItem = item.getItemId();
		if (menuItem == R.id.POZYCJA_ZAMOWIENIA_POPUP_DELETE)
			confirmDeleteItem(info.position);
		else
			return super.onContextItemSelected(item);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the screen, picking up items added or edited elsewhere.
		loadDocument();
	}
}
