/*
 * Displays one contractor's record and sends the user from it to other screens. onCreate reads the
 * contractor id from the intent and builds AppPreferences before calling initViews, because
 * initViews wires the buttons and hides panels by role and plan type taken from those preferences.
 * onResume calls loadContractor each time the screen comes to the front, so the labels and the
 * contractor field are refreshed after the user returns from another screen. Each click handler
 * delegates to one open or action method. Those that need loaded data first check contractor for
 * null, while the rest use only contractorId or nothing.
 */
package pl.quarotra.ihm.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.core.AppUtils;
import app.core.AppPreferences;

import app.database.DatabaseAdapter;
import app.database.TuraDatabase;

import app.sales.model.DocumentBundle;

import pl.quarotra.ihm.R;

import app.main.ui.BarcodeActivity;
import app.main.ui.UnsettledInvoicesDialog;

/**
 * Shows one contractor, chosen by the "ID_KONTRAHENTA" extra, with read-only details and shortcuts
 * to orders, sales documents, phone, e-mail and map. Which panels appear depends on the
 * role and plan type stored in AppPreferences.
 */
public class ActivityKontrahent extends BarcodeActivity {

    /**
     * Read in initViews for the role and the plan type, so it must be assigned before initViews
     * runs.
     */
    private AppPreferences settings;

    /**
     * Stays 0 when the intent has no extras or no ID_KONTRAHENTA key, and is then still passed as
     * is to the database and to the other screens.
     */
    private int contractorId = 0;

    /**
     * Null until the first successful loadContractor, then replaced on each later successful load.
     */
    private DocumentBundle contractor;

    /**
     * Kept as a field because loadContractor shows or hides it on every load; tapping it opens the
     * unsettled invoices dialog.
     */
    private LinearLayout panelFaktury;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontrahent);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contractorId = extras.getInt("ID_KONTRAHENTA", 0);
        }

        settings = new AppPreferences(this);

        initViews();

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on the first start too, right after onCreate, and again whenever the activity
        // resumes, so data changed on another screen is shown on return.
        loadContractor();
    }

    private void initViews() {

        ImageView buttonCofnij = findViewById(R.id.ko_btn_cofnij);
        buttonCofnij.setOnClickListener(this::onBackClicked);

        MaterialButton buttonDodaj = findViewById(R.id.ko_btn_dodaj);
        if (buttonDodaj != null) {
            buttonDodaj.setOnClickListener(this::onAddClicked);

            // blokuj dodawanie kontrahentów dla uproszczonej wersji
            if (settings.getPlanType().equalsIgnoreCase("Podstawowy")) {
                buttonDodaj.setVisibility(View.GONE);
            }
            // przycisk dodawania jest ukryty w każdej wersji
            buttonDodaj.setVisibility(View.GONE);
        }

        Button buttonNoweZamowienie = findViewById(R.id.ko_btn_nowe_zamowienie);
        if (buttonNoweZamowienie != null) {
            buttonNoweZamowienie.setOnClickListener(this::onNewOrderClicked);
        }

        Button buttonHistoriaZamowien = findViewById(R.id.ko_btn_historia_zamowien);
        if (buttonHistoriaZamowien != null) {
            buttonHistoriaZamowien.setOnClickListener(this::onOrderHistoryClicked);
        }

        Button buttonNowyDokument = findViewById(R.id.ko_btn_nowy_dokument);
        if (buttonNowyDokument != null) {
            buttonNowyDokument.setOnClickListener(this::onNewDocumentClicked);
        }

        Button buttonHistoriaSprzedazy = findViewById(R.id.ko_btn_historia_sprzedazy);
        if (buttonHistoriaSprzedazy != null) {
            buttonHistoriaSprzedazy.setOnClickListener(this::onSalesHistoryClicked);
        }

        Button buttonTelefon = findViewById(R.id.ko_btn_wybierz_telefon);
        if (buttonTelefon != null) {
            buttonTelefon.setOnClickListener(this::onPhoneClicked);
        }

        Button buttonMail = findViewById(R.id.ko_btn_wyslij_email);
        if (buttonMail != null) {
            buttonMail.setOnClickListener(this::onEmailClicked);
        }

        Button buttonMapa = findViewById(R.id.ko_btn_pokaz_mape);
        if (buttonMapa != null) {
            buttonMapa.setOnClickListener(this::onMapClicked);
        }

        panelFaktury = findViewById(R.id.ko_panel_faktury);
        if (panelFaktury != null) {
            panelFaktury.setOnClickListener(this::onInvoicesPanelClicked);
        }

        // ukryj przyciski ZAMÓWIENIE dla Vansellera
        LinearLayout panelObsluga = findViewById(R.id.ko_panel_obsluga);
        if (panelObsluga != null) {
            // Both preference strings are compared ignoring case. getRoleName() and
            // getPlanType() must not return null, because equalsIgnoreCase is called on them.
            if (settings.getRoleName().equalsIgnoreCase("Vanseller")) {
                panelObsluga.setVisibility(View.GONE);
            } else {
                panelObsluga.setVisibility(View.VISIBLE);
                if (settings.getPlanType().equalsIgnoreCase("Podstawowy")) {
                    // With the basic plan only the order history button is hidden here; the
                    // new-order button keeps its listener and visibility.
                    Button tmpButton = findViewById(R.id.ko_btn_historia_zamowien);
                    if (tmpButton != null) tmpButton.setVisibility(View.GONE);
                }
            }
        }

        // ukryj przyciski SPRZEDAŻ dla Presellera
        LinearLayout panelDokumenty = findViewById(R.id.ko_panel_dokumenty);
        if (panelDokumenty != null) {
            if (settings.getRoleName().equalsIgnoreCase("Preseller")) {
                // For a Preseller the plan check is skipped, since the whole panel is already
                // hidden.
                panelDokumenty.setVisibility(View.GONE);
            } else {
                panelDokumenty.setVisibility(View.VISIBLE);
                if (settings.getPlanType().equalsIgnoreCase("Podstawowy")) {
                    // Mirrors the order panel: under the basic plan only the sales history button
                    // is hidden.
                    Button tmpButton = findViewById(R.id.ko_btn_historia_sprzedazy);
                    if (tmpButton != null) tmpButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void onBackClicked(View buttonView) {
        onBackPressed();
    }

    private void onAddClicked(View buttonView) {
        openEditForm();
    }

    private void onNewOrderClicked(View buttonView) {
        openNewOrder();
    }

    private void onOrderHistoryClicked(View buttonView) {
        openOrderHistory();
    }

    private void onNewDocumentClicked(View buttonView) {
        openNewDocument();
    }

    private void onSalesHistoryClicked(View buttonView) {
        openSalesHistory();
    }

    private void onPhoneClicked(View buttonView) {
        dialPhone();
    }

    private void onEmailClicked(View buttonView) {
        sendEmail();
    }

    private void onMapClicked(View buttonView) {
        openMap();
    }

    private void onInvoicesPanelClicked(View buttonView) {
        showUnsettledInvoices();
    }

    /**
     * Fills every label from the record returned by getDocumentFull. If the call throws, the
     * message is shown in an alert, the labels are left as they are, and contractor keeps whatever
     * value it held before: null on the first load, which the buttons then pass over.
     */
    private void loadContractor() {

        TuraDatabase database = DatabaseAdapter.getInstance();

        try {
            // The same id is queried on every resume, and a successful call replaces the previous
            // object before any label is touched.
            contractor = database.getDocumentFull(contractorId);
        } catch (Exception ex) {
            AppUtils.showErrorAlert(ActivityKontrahent.this, ex.getMessage());
            return;
        }

        TextView tmpView = null;

        tmpView = findViewById(R.id.ko_label_naglowek);
        // Each label is looked up by id and skipped when the layout lacks it, so a layout may omit
        // any of them without failing.
        if (tmpView != null) tmpView.setText(AppUtils.nullToEmpty(contractor.name));

        // The count is a boxed number, so this comparison unboxes it. When it is zero the invoice
        // panel is hidden and the count and amount labels are left unchanged; otherwise it is shown.
        if (contractor.unsettledInvoiceCount == 0) {
            panelFaktury.setVisibility(View.GONE);
        } else {
            panelFaktury.setVisibility(View.VISIBLE);
            tmpView = findViewById(R.id.ko_label_liczba_rozliczen);
            // Example: a count of 3 shows "Faktury nierozliczone: 3".
            if (tmpView != null) tmpView.setText("Faktury nierozliczone: " + contractor.unsettledInvoiceCount.toString());

            tmpView = findViewById(R.id.ko_label_suma_rozliczen);
            // The amount is the value of lineTotal() passed through AppUtils.formatMoney.
            if (tmpView != null) tmpView.setText("Wartość: " + AppUtils.formatMoney(contractor.lineTotal()));
        }

        tmpView = findViewById(R.id.ko_label_nip);
        if (tmpView != null) tmpView.setText(AppUtils.nullToEmpty(contractor.nip));

        tmpView = findViewById(R.id.ko_label_adres);
        if (tmpView != null) tmpView.setText(AppUtils.nullToEmpty(contractor.address));

        tmpView = findViewById(R.id.ko_label_nr_telefonu);
        if (tmpView != null) tmpView.setText(AppUtils.nullToEmpty(contractor.phoneNumber));

        tmpView = findViewById(R.id.ko_label_adres_email);
        if (tmpView != null) tmpView.setText(AppUtils.nullToEmpty(contractor.email));

        tmpView = findViewById(R.id.ko_label_skrot);
        if (tmpView != null) tmpView.setText(AppUtils.nullToEmpty(contractor.shortName));

        tmpView = findViewById(R.id.ko_label_cennik);
        // With no price list the label reads "brak"; a price list whose name is null goes through
        // nullToEmpty instead.
        if (tmpView != null) tmpView.setText(contractor.priceList != null ? AppUtils.nullToEmpty(contractor.priceList.name) : "brak");

        tmpView = findViewById(R.id.ko_label_czy_blokada);
        // Only whether blockade is set matters here: any non-null value shows "Tak", and null
        // shows "Nie".
        if (tmpView != null) tmpView.setText(contractor.blockade != null ? "Tak" : "Nie");

        tmpView = findViewById(R.id.ko_label_rabat);
        if (tmpView != null) tmpView.setText(AppUtils.formatPercentDecimal(contractor.discount));

        tmpView = findViewById(R.id.ko_label_limit_kredytu);
        if (tmpView != null) tmpView.setText(AppUtils.formatMoney(contractor.creditLimit));

        tmpView = findViewById(R.id.ko_label_saldo);
        if (tmpView != null) tmpView.setText(AppUtils.formatMoney(contractor.outstandingBalance()));

        tmpView = findViewById(R.id.ko_label_dni_platnosci);
        if (tmpView != null) tmpView.setText(String.valueOf(contractor.paymentDaysDefault));

    }

    private void openEditForm() {
        Intent intentKontrahentEdit = new Intent(this, ActivityKontrahentEdit.class);
        intentKontrahentEdit.putExtra("ID_KONTRAHENTA", contractorId);
        startActivity(intentKontrahentEdit);
    }

    private void openNewOrder() {
        // Sends only contractorId, so it works even when loadContractor failed and contractor is
        // null.
        Intent intent = new Intent(this, ActivityZamowienieEdit.class);
        intent.putExtra("ID_ZAMOWIENIA", 0);
        intent.putExtra("ID_KONTRAHENTA", contractorId);
        startActivity(intent);
    }

    private void openOrderHistory() {
        // Returns silently without a loaded contractor, because the history screen is keyed by
        // externalId rather than by the numeric id.
        if (contractor == null) return;
        Intent intent = new Intent(this, ActivityZamowieniaHistoria.class);
        // contractor.externalId is only available once loadContractor has run.
        intent.putExtra("GUID_KONTRAHENTA", contractor.externalId);
        startActivity(intent);
    }

    private void openNewDocument() {
        Intent intentSprzedazEdit = new Intent(this, ActivityDokumentEdit.class);
        intentSprzedazEdit.putExtra("ID_DOKUMENTU", 0);
        intentSprzedazEdit.putExtra("ID_KONTRAHENTA", contractorId);
        startActivity(intentSprzedazEdit);
    }

    private void openSalesHistory() {
        // Uses the same guard as openOrderHistory; both history screens take GUID_KONTRAHENTA.
        if (contractor == null) return;
        Intent intentSprzedazHistoria = new Intent(this, ActivitySprzedazHistoria.class);
        intentSprzedazHistoria.putExtra("GUID_KONTRAHENTA", contractor.externalId);
        startActivity(intentSprzedazHistoria);
    }

    private void dialPhone() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. A
        // missing contractor or an empty number makes the button do nothing.
        if (contractor != null && !TextUtils.isEmpty(contractor.phoneNumber)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // Example: phoneNumber "123 456 789" becomes the data "tel:123 456 789".
            intent.setData(Uri.parse("tel:" + contractor.phoneNumber));
            startActivity(intent);
        }
    }

    private void sendEmail() {
        if (contractor != null && !TextUtils.isEmpty(contractor.email)) {
            // With ACTION_SEND and text/plain, the user picks any app that accepts plain text.
            // EXTRA_EMAIL takes an array of recipients, here just the stored address.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contractor.email});
            startActivity(emailIntent);
        }
    }

    // wyświetl adres kontrahenta w Mapach Google
    private void openMap() {
        if (contractor != null && !TextUtils.isEmpty(contractor.address)) {
            String adres = contractor.address;
            // City is preferred over locality, and at most one of them is appended after a comma.
            if (!TextUtils.isEmpty(contractor.city)) {
                adres += ", " + contractor.city;
            } else if (!TextUtils.isEmpty(contractor.locality)) {
                adres += ", " + contractor.locality;
            }
            // Example: address "Main St 1" with city "Springfield" gives "Main St 1, Springfield",
            // which Uri.encode turns into geo:0,0?q=Main%20St%201%2C%20Springfield. The 0,0
            // coordinates leave the place to the query text.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(adres));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricting the intent to this package means no other app is offered to handle it.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }
    }

    private void showUnsettledInvoices() {
        // Built from contractorId alone, so it does not depend on contractor; the panel that
        // triggers it is hidden whenever the loaded count is zero.
        UnsettledInvoicesDialog unsettledInvoicesDialog = new UnsettledInvoicesDialog(this, contractorId);
        AppUtils.showDialogFullWidth(this, unsettledInvoicesDialog);
    }
}
