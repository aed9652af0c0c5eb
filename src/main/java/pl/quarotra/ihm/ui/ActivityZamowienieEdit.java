/*
 * Edits one sales order held in the database, writing each change straight to it instead of saving
 * a form at the end. Each onResume calls readOrder, which creates the order when no id is known
 * and then reloads the header, item list, spinners and comment. Items are added and edited in
 * other activities that receive the document and price-list ids. Contractor changes come back
 * through onActivityResult, which writes them and reloads. Leaving by Back or Save deletes an
 * order that has no contractor, and approving confirms the document before leaving the same way.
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

import app.core.AppUtils;
import app.core.OrderManager;

import app.adapters.SummaryListAdapter;

import app.database.DatabaseAdapter;
import app.database.TuraDatabase;

import app.main.ui.BarcodeActivity;

import app.sales.model.Customer;
import app.sales.model.Document;
import app.sales.model.DocumentItem;
import app.sales.model.IdNamePair;
import app.sales.model.IdNamePairList;
import app.sales.model.Invoice;

import pl.quarotra.ihm.R;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * hideKeyboard, used in saveAndExit, is inherited through the BarcodeActivity base class.
 */
public class ActivityZamowienieEdit extends BarcodeActivity {

    /**
     * Assigned in readOrder and onActivityResult; clearOrder uses this field, so it depends on
     * readOrder having run, which onResume ensures. Other methods fetch their own local instance.
     */
    private TuraDatabase db;

    /**
     * Zero means no order yet; readOrder then creates one and stores its id here, so later reloads
     * fetch that order instead of creating another.
     */
    private int id_zamowienia = 0;
    /**
     * Comes from the launching intent or the contractor picker; below 1 counts as no contractor,
     * and addItem refuses to proceed.
     */
    private int id_kontrahenta = 0;
    /**
     * Price list handed to the item screens; readOrder first takes it from the contractor, then
     * replaces it with the stored document's priceListIdRef.
     */
    private int id_cennika = 0;
    /**
     * Current order record as last read by readOrder; handlers pass it or its invoiceId to the
     * database.
     */
    private Invoice dokument;
    private Customer kontrahent;
    /**
     * Stays null until a document loads, which is why recalcTotal checks it.
     */
    private SummaryListAdapter adapter;

    private TextView tv_nr_zamowienia;
    private TextView tv_data_wystawienia;
    private TextView tv_wn_netto;
    private TextView tv_wn_brutto;
    private LinearLayout dane_zamowienia;
    private EditText ed_kontrahent;
    private Spinner cb_cennik;
    private Spinner cb_forma_platnosci;
    private Spinner cb_adres_dostawy;
    private EditText ed_komentarz;
    private Button btn_pokaz_dane;
    private ListView ls_pozycje;

    /**
     * Deletes the item from the current document, then reloads the whole order so the list and
     * totals show what the database now holds.
     */
    private void usunPozycje(DocumentItem di) {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            db.deleteDocumentItem(dokument, di, false);

        } catch (Exception e) {

            AppUtils.showErrorAlert(this, e.getMessage());
        }
        // The reload runs even after a failed delete, so the screen never shows an item the
        // database no longer has.
        readOrder();
    }

    private void approveAndExit() {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {
            // Confirms the document with a zero amount, built as a BigDecimal from BigInteger.ZERO
            // (value 0, scale 0).
            db.confirmDocument(dokument, new BigDecimal(BigInteger.ZERO), false);

        } catch (Exception e) {

            AppUtils.showErrorAlert(this, e.getMessage());
        }
        // Leaving goes through saveAndExit, so the clearOrder contractor check and keyboard hiding
        // still apply after approval.
        saveAndExit();
    }

    private void editItem(int id_towaru, int id_pozycji) {
        // Opens the item editor in order mode with the document, item, product and current
        // price-list ids.
        Intent intent = new Intent(this, ActivityPozycjaDokumentuEdit.class);
        intent.putExtra("CZY_ZAMOWIENIE", true);
        intent.putExtra("ID_DOKUMENTU", dokument.invoiceId);
        intent.putExtra("ID_POZYCJI", id_pozycji);
        intent.putExtra("ID_TOWARU", id_towaru);
        intent.putExtra("ID_CENNIKA", id_cennika);
        startActivity(intent);
    }

    private void editItem(int position) {
        // Maps a list position to its item; a null item means nothing is opened.
        DocumentItem di = adapter.getItem(position);
        if (di == null) return;
        editItem(di.productId, di.documentItemId);
    }

    /**
     * Sums netTotal and grossTotal over every non-null list item; for example, items of
     * 10.00/12.30 and 5.00/6.15 show 15.00 net and 18.45 gross. With no adapter, both totals show
     * zero.
     */
    private void recalcTotal() {
        BigDecimal suma_netto = BigDecimal.ZERO;
        BigDecimal suma_brutto = BigDecimal.ZERO;
        DocumentItem pozycjaDokumentu;

        if (adapter != null) {
            for (int x = 0; x < adapter.getCount(); x++) {
                pozycjaDokumentu = adapter.getItem(x);
                if (pozycjaDokumentu != null) {
                    suma_netto = suma_netto.add(pozycjaDokumentu.netTotal);
                    suma_brutto = suma_brutto.add(pozycjaDokumentu.grossTotal);
                }
            }
        }
        tv_wn_netto.setText(AppUtils.formatMoney(suma_netto));
        tv_wn_brutto.setText(AppUtils.formatMoney(suma_brutto));
    }

    private void toggleInfo() {
        if (dane_zamowienia.getVisibility() == View.VISIBLE) {
            dane_zamowienia.setVisibility(View.GONE);
        } else {
            dane_zamowienia.setVisibility(View.VISIBLE);
        }
        // The button label is refreshed after each toggle so it always names the action the next
        // tap will take.
        fillInfoButton();
    }

    /**
     * Sets the button text to match the panel's current visibility, so it must run after any
     * visibility change.
     */
    private void fillInfoButton() {
        if (dane_zamowienia.getVisibility() == View.VISIBLE) {
            btn_pokaz_dane.setText("UKRYJ SZCZEGÓŁY...");
        } else {
            btn_pokaz_dane.setText("POKAŻ SZCZEGÓŁY...");
        }
    }


    /**
     * Used for existing orders so they open with the details panel collapsed.
     */
    private void hideInfo() {
        dane_zamowienia.setVisibility(View.GONE);
        fillInfoButton();
    }

    // An order left without a contractor is removed.
    private void clearOrder() {
        // Any customerId below 1, zero included, counts as no contractor.
        if (dokument.customerId < 1) {
            try {
                db.deleteDocument(dokument.invoiceId);
            } catch (Exception e) {
                AppUtils.showErrorAlert(this, e.getMessage());
            }
        }
    }

    private void confirmDeleteItem(int position) {
        // Resolves the item when the menu opens; the dialog deletes that item only when the user
        // answers yes.
        DocumentItem di = adapter.getItem(position);
        if (di == null) return;

        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_confirm);
        View.OnClickListener okListener = v -> {
            // usunPozycje reloads the list, so positions change after a deletion.
            usunPozycje(di);
            d.dismiss();
        };
        View.OnClickListener cancelListener = v -> d.dismiss();
        ((TextView) d.findViewById(R.id.dialog_text)).setText("Czy chcesz usunąć pozycję?");
        ((Button) d.findViewById(R.id.yes_button)).setOnClickListener(okListener);
        ((Button) d.findViewById(R.id.no_button)).setOnClickListener(cancelListener);
        AppUtils.showDialogFullWidth(this, d);
    }

    private void selectKontrahent() {
        Intent i = new Intent(this, ActivityKontrahenciWybor.class);
        // Request code 1 is the only code that onActivityResult acts on.
        startActivityForResult(i, 1);
    }

    private void addItem() {
        // Checks the id_kontrahenta field rather than the document, so a contractor chosen on this
        // screen unlocks adding items.
        if (id_kontrahenta < 1) {
            AppUtils.showErrorAlert(this, "Kontrahent nie został wybrany!");
            return;
        }
        Intent i = new Intent(this, ActivityTowaryWybor.class);
        // The product picker receives the document and price-list ids so new items use this
        // order's prices.
        i.putExtra("CZY_ZAMOWIENIE", true);
        i.putExtra("ID_DOKUMENTU", dokument.invoiceId);
        i.putExtra("ID_CENNIKA", id_cennika);
        startActivity(i);
    }

    /**
     * Saves nothing itself, because every field is written as it changes; it only removes a
     * contractor-less order, hides the keyboard and finishes.
     */
    private void saveAndExit() {
        clearOrder();
        super.hideKeyboard();
        finish();
    }

    private void confirmApprove() {
        OrderManager om = new OrderManager();
        // When OrderManager.canApprove returns false, no confirmation dialog opens.
        if (!om.canApprove(this, dokument.invoiceId))
            return;
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_confirm);
        View.OnClickListener okListener = v -> {
            // Dismiss first, because approveAndExit finishes the activity.
            d.dismiss();
            approveAndExit();
        };
        View.OnClickListener cancelListener = v -> d.dismiss();
        ((TextView) d.findViewById(R.id.dialog_text)).setText("Czy chcesz zatwierdzić zamówienie?");
        ((Button) d.findViewById(R.id.yes_button)).setOnClickListener(okListener);
        ((Button) d.findViewById(R.id.no_button)).setOnClickListener(cancelListener);
        AppUtils.showDialogFullWidth(this, d);
    }

    /* ---------- Event handlers ---------- */
    private void onKontrahentClick(View view) {
        selectKontrahent();
    }

    private void onToggleInfoClick(View view) {
        toggleInfo();
    }

    private void onAddItemClick(View view) {
        addItem();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is used; the other listener arguments are ignored.
        editItem(position);
    }

    private void onApproveClick(View view) {
        confirmApprove();
    }

    private void onSaveClick(View view) {
        saveAndExit();
    }

    private void onAdresDostawySelected(IdNamePair item) {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {

            // Stores the chosen address id on the document; readOrder later matches the spinner
            // against dokument.linkedId.
            db.changeDeliveryAddress(dokument, item.getNumericId());
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    private void onCennikSelected(IdNamePair item) {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {

            // The field is set before the database call so later addItem and editItem calls pass
            // the chosen price list.
            id_cennika = item.getNumericId();
            db.changeDocumentPriceList(dokument.invoiceId, id_cennika);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    private void onFormaPlatnosciSelected(IdNamePair item) {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {

            db.changeDocumentPaymentForm(dokument.invoiceId, item.getNumericId());
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    /**
     * Runs on every text change and writes the whole current comment text each time.
     */
    private void onKomentarzChanged(String newText) {
        TuraDatabase db = DatabaseAdapter.getInstance();
        try {

            db.changeDocumentComment(this.dokument, newText);
        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
    }

    /**
     * Finds the views and attaches click listeners; the spinners and comment field get theirs in
     * readOrder, after their data is loaded.
     */
    private void initViews() {

        tv_nr_zamowienia = findViewById(R.id.tv_nr_zamowienia);
        tv_data_wystawienia = findViewById(R.id.tv_data_wystawienia);
        tv_wn_netto = findViewById(R.id.tv_suma_netto);
        tv_wn_brutto = findViewById(R.id.tv_suma_brutto);
        dane_zamowienia = findViewById(R.id.dane_zamowienia);

        ed_kontrahent = findViewById(R.id.ed_kontrahent);
        // Without focus the field opens no keyboard, so a tap goes only to the contractor picker.
        ed_kontrahent.setFocusable(false);
        ed_kontrahent.setFocusableInTouchMode(false);
        ed_kontrahent.setOnClickListener(this::onKontrahentClick);
        cb_cennik = findViewById(R.id.cb_cennik);
        cb_forma_platnosci = findViewById(R.id.cb_forma_platnosci);
        cb_adres_dostawy = findViewById(R.id.cb_adres_dostawy);

        ed_komentarz = findViewById(R.id.ed_komentarz);

        btn_pokaz_dane = findViewById(R.id.btn_pokaz_informacje);
        btn_pokaz_dane.setOnClickListener(this::onToggleInfoClick);
        Button btnAdd = findViewById(R.id.btn_dodaj_pozycje);
        // The null check keeps a layout without this button from causing a crash.
        if (btnAdd != null) btnAdd.setOnClickListener(this::onAddItemClick);

        ls_pozycje = findViewById(R.id.ls_pozycje);
        ls_pozycje.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        // A long press on an item opens the menu built in onCreateContextMenu.
        registerForContextMenu(ls_pozycje);

        MaterialButton btnApprove = findViewById(R.id.btn_zatwierdz);
        if (btnApprove != null) btnApprove.setOnClickListener(this::onApproveClick);
        MaterialButton btnSave = findViewById(R.id.btn_zapisz);
        if (btnSave != null) btnSave.setOnClickListener(this::onSaveClick);

        // A positive id means an existing order was opened, so the details start hidden; a new
        // order keeps them visible for choosing a contractor.
        if (id_zamowienia > 0) {
            hideInfo();
        }

    }

    /* Loads the order (creating a new one when none is given) and fills the form. */
    private void readOrder() {
        db = DatabaseAdapter.getInstance();

        try {
            // The contractor's price list is picked up before creation so a new order starts with
            // it.
            if (id_kontrahenta > 0) {
                kontrahent = db.getContractor(id_kontrahenta);
                if ((kontrahent != null) && (kontrahent.priceListId > 0)) {
                    id_cennika = kontrahent.priceListId;
                }
            }

            if (id_zamowienia == 0) {
                // Creates the order in net mode with today as both dates, then keeps its id so
                // later onResume calls reload it.
                dokument = db.addDocument(Document.DocumentType.tdZamowienie, id_kontrahenta, id_cennika, Invoice.NettoBruttoMode.bnNetto, 0, AppUtils.currentDate(), AppUtils.currentDate());
                id_zamowienia = dokument.invoiceId;
            }

            fillInfoButton();
            // The document is read back even right after creation, so the form shows the stored
            // values.
            dokument = db.getDocument(id_zamowienia);

            if (dokument != null) {
                // Once the document exists, its own price list takes precedence over the
                // contractor's.
                id_cennika = dokument.priceListIdRef;
                kontrahent = db.getContractor(dokument.customerId);
                if (kontrahent != null) {
                    id_kontrahenta = kontrahent.customerId;
                    ed_kontrahent.setText(kontrahent.name);
                }

                //pozycje dokumentow
                adapter = new SummaryListAdapter(this, db.getDocumentItems(id_zamowienia));
                // Each reload builds a fresh adapter from the database items of this order.
                ls_pozycje.setAdapter(adapter);
            }

            tv_nr_zamowienia.setText(dokument.title);
            tv_data_wystawienia.setText(AppUtils.formatDate(dokument.issueDate));

            //cenniki
            IdNamePairList lista_cennikow = db.listPriceLists();
            ArrayAdapter<IdNamePair> adapter_cennikow = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lista_cennikow);
            adapter_cennikow.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cb_cennik.setAdapter(adapter_cennikow);
            cb_cennik.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onCennikSelected((IdNamePair) parent.getSelectedItem());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The stored price list is looked up by id and then by adapter position; if it is not
            // found, the selection index stays -1.
            IdNamePair ipc = lista_cennikow.findById(id_cennika);
            int index_cennika = -1;
            if (ipc != null) {
                index_cennika = adapter_cennikow.getPosition(ipc);
            }
            cb_cennik.setSelection(index_cennika);

            // formy platnosci
            IdNamePairList lista_form_platnosci = db.listPaymentForms();
            ArrayAdapter<IdNamePair> adapter_form_platnosci = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lista_form_platnosci);
            adapter_form_platnosci.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cb_forma_platnosci.setAdapter(adapter_form_platnosci);
            cb_forma_platnosci.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onFormaPlatnosciSelected((IdNamePair) parent.getSelectedItem());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Payment form selection is matched by the document's paymentFormId in the same way.
            IdNamePair ipp = lista_form_platnosci.findById(dokument.paymentFormId);
            int index_forma_platnosci = -1;
            if (ipp != null) {
                index_forma_platnosci = adapter_form_platnosci.getPosition(ipp);
            }
            cb_forma_platnosci.setSelection(index_forma_platnosci);

            //adres dostawy
            IdNamePairList lista_adresow = db.getDeliveryAddressList(dokument.customerId);
            // Only addresses of the order's contractor are offered, and the current choice is
            // matched by dokument.linkedId.
            ArrayAdapter<IdNamePair> adapter_adresow = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lista_adresow);
            adapter_adresow.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cb_adres_dostawy.setAdapter(adapter_adresow);
            cb_adres_dostawy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onAdresDostawySelected((IdNamePair) parent.getSelectedItem());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            IdNamePair ipa = lista_adresow.findById(dokument.linkedId);
            int index_adresu = -1;
            if (ipa != null) {
                index_adresu = adapter_adresow.getPosition(ipa);
            }
            cb_adres_dostawy.setSelection(index_adresu);

            //komentarz
            ed_komentarz.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change is forwarded as a full string to onKomentarzChanged.
                    onKomentarzChanged(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ed_komentarz.setText(dokument.comment);

        } catch (Exception e) {
            AppUtils.showErrorAlert(this, e.getMessage());
        }
        // Totals are recalculated even after an exception, from whatever list the adapter holds.
        recalcTotal();
    }

    /* ----- Overrides ----- */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A missing extra reads as 0, which then differs from any chosen contractor id.
            int selected = data.getIntExtra("ID_KONTRAHENTA", 0);
            // Picking the same contractor again causes no write and no reload.
            if (selected != id_kontrahenta) {
                db = DatabaseAdapter.getInstance();
                try {
                    // The contractor is written first, and the field and reload follow only if
                    // that write succeeds.
                    db.changeDocumentContractor(id_zamowienia, selected);
                    id_kontrahenta = selected;
                    readOrder();
                } catch (Exception e) {
                    AppUtils.showErrorAlert(this, e.getMessage());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back also removes a contractor-less order before the default handling.
        clearOrder();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // With no menu info, the event is consumed without any action.
        if (info == null) return true;
        // Only the delete entry is handled here; every other item goes to the default handler.
        if (item.getItemId() != R.id.action_pozycja_cmenu_pozycji) {
            return super.onContextItemSelected(item);
        }
        confirmDeleteItem(info.position);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zamowienie_edit);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Both ids default to 0, meaning a new order with no contractor.
            id_zamowienia = bundle.getInt("ID_ZAMOWIENIA", 0);
            id_kontrahenta = bundle.getInt("ID_KONTRAHENTA", 0);
        }
        // Order loading is left to onResume, which runs after onCreate finishes.
        initViews();
        // Recreated (e.g. rotated), the screen goes on with the order it had already created.
        if (savedInstanceState != null)
            id_zamowienia = savedInstanceState.getInt("ID_ZAMOWIENIA", id_zamowienia);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the id of an order already created, so recreation reloads it instead of creating a
        // second one.
        outState.putInt("ID_ZAMOWIENIA", id_zamowienia);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        // The item menu is inflated only for the item list, the one view registered for it.
        if (id == R.id.ls_pozycje) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.cmenu_pozycja_dokumentu, menu);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up items added or changed in the editor screens.
        readOrder();
    }
}
