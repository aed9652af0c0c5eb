/*
 * Base screen for activities that receive barcode scans from the ZXing camera scanner.
 * onActivityResult unpacks the scanner's result and passes its text and format to the overridable
 * onBarcodeScanned hook. For contents starting with "#IMMPROFIL=" or "#IMMKONF=", it also opens a
 * dialog that parses semicolon-separated key=value pairs and, on confirmation, writes the server
 * URL, the VANCSK value and a month count into preferences. It also tints the system bars and
 * offers a helper to hide the soft keyboard.
 */
package app.main.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppPreferences;
import app.core.AppUtils;

import java.util.HashMap;

import pl.quarotra.ihm.Aplikacja;
import pl.quarotra.ihm.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Declared abstract although it declares no abstract methods, so the scan hook below does nothing
 * unless a subclass overrides it.
 */
public abstract class BarcodeActivity extends AppCompatActivity {
    /**
     * Every scan delivered through onActivityResult is tagged with this camera source, because
     * that path only handles results from the scanner intent.
     */
    public static final BarcodeEventSource barcodeSource = BarcodeEventSource.BARCODE_EVENT_ZRODLO_ODCZYTU_KAMERA;

    /**
     * Uses the window token of the focused view; when nothing has focus there is no token to pass,
     * so the call is skipped.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that call super.onCreate get the same dark primary colour on both the status
        // and navigation bars.
        int color = getResources().getColor(R.color.colorPrimaryDark);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
    }

    /**
     * Only results carrying IntentIntegrator.REQUEST_CODE are treated as scans; any other request
     * code goes to the superclass so other launched activities and fragments still get their
     * results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // request code of the barcode scanner
        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                // parseActivityResult turns the intent extras into scanned text and a format name;
                // a null result means no scanner data, and nothing further happens.
                IntentResult r = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if(r != null) {
                    String zawartosc = r.getContents();
                    // The subclass hook runs for every scan, configuration codes included, before
                    // the import dialog is shown.
                    onBarcodeScanned(r.getContents(), barcodeSource, r.getFormatName());
                    // Either prefix marks a configuration code, e.g. text beginning "#IMMKONF="
                    // opens the import dialog, while any other text only reaches onBarcodeScanned.
                    if (zawartosc.startsWith("#IMMPROFIL=",0) || zawartosc.startsWith("#IMMKONF=",0)) {
                        //Konfiguracja połączenia
                        showConfigImportDialog(zawartosc);
                    }
                }
            } else {
                // Reached for any non-OK result, such as the user backing out of the scanner.
                AppUtils.showMessage(getApplication(),"Anulowano skanowanie");
            }
        } else {
           super.onActivityResult(requestCode,resultCode,intent);
        }
    }

    public void onBarcodeScanned(String barcodeContent, BarcodeEventSource zrodloOdczytu, String barcodeFormat) {

    }

    /**
     * Tags where a barcode value came from so a handler can tell camera, typed, intent and
     * text-watcher input apart; this class itself only passes the camera constant.
     */
    public enum BarcodeEventSource {
        BARCODE_EVENT_ZRODLO_ODCZYTU_RECZNIE,
        BARCODE_EVENT_ZRODLO_ODCZYTU_KLAWIATURA,
        BARCODE_EVENT_ZRODLO_ODCZYTU_INTENT,
        BARCODE_EVENT_ZRODLO_ODCZYTU_KAMERA,
        BARCODE_EVENT_ZRODLO_TEXT_CHANGE_LISTENER,
        BARCODE_EVENT_ZRODLO_TEXT_CHANGE_LISTENER_2,
        BARCODE_EVENT_ZRODLO_TEXT_CHANGE_LISTENER_3,
    }

    /**
     * Parsing and dialog building share one try, so any failure is reported through
     * AppUtils.showMessage instead of propagating out of the activity.
     */
    public void showConfigImportDialog(String zawartosc) {
        try {
            HashMap<String, String> mapa = new HashMap<>();

            // "#IMMKONF=1;LMWAS=6;" yields #IMMKONF→1 and LMWAS→6; a piece with no "=" or with two
            // "=" splits into other than 2 parts and is dropped, so values cannot contain "=", and
            // a repeated key keeps its last value.
            for (String pair : TextUtils.split(zawartosc, ";")) {
                String[] data = TextUtils.split(pair, "=");
                if (data.length == 2) /* pomin puste wiersze */ {
                    mapa.put(data[0], data[1]);
                }
            }

            // Absent keys give null; every later use goes through TextUtils.isEmpty, which treats
            // null and an empty value alike, so such keys are neither shown nor saved.
            final String url = mapa.get("WSIHMSVCS");
            final String csk = mapa.get("VANCSK");
            final String lmwas = mapa.get("LMWAS");

            // Values are HTML-escaped before going into the markup, so a scanned "<" or "&"
            // displays as text instead of being parsed by Html.fromHtml.
            String msg = String.format("%s:&nbsp;<b><font color=\"#aa0000\">%s</font></b><br/>","Liczba miesięcy wstecz dla analizy sprzeday.", TextUtils.isEmpty(lmwas) ? "" : TextUtils.htmlEncode(lmwas) );

            // Each line appears only for a non-empty value; if all three are empty the dialog
            // shows no details yet still offers to import, and confirming saves nothing.
            msg = ((TextUtils.isEmpty(lmwas))?"":msg) +
                ((!TextUtils.isEmpty(url))?String.format("%s:&nbsp;<b><font color=\"#aa0000\">%s</font></b><br/>","IHMSerwer", TextUtils.htmlEncode(url)):"") +
                ((!TextUtils.isEmpty(csk))?String.format("%s:&nbsp;<b><font color=\"#aa0000\">%s</font></b><br/>","ID CSK Vanselera", TextUtils.htmlEncode(csk)):"");

            Spanned spanned = Html.fromHtml(msg);

            LayoutInflater inflater = getLayoutInflater();
            // A null parent is passed because the dialog supplies its own container through
            // setView.
            View dialoglayout = inflater.inflate(R.layout.dialog_config_import, null);

            TextView txtTytul = (TextView) dialoglayout.findViewById(R.id.txtTytulZaznF);
            TextView txtInformacja = (TextView) dialoglayout.findViewById(R.id.txtContentInformacja);
            txtInformacja.setText(spanned);

            // Create and show alert
            AlertDialog.Builder alert = new AlertDialog.Builder(BarcodeActivity.this);
            alert.setView(dialoglayout)
                    .setTitle("Import konfiguracji QR")
                    .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Only non-empty values overwrite preferences, so a code carrying
                                // one key leaves the other settings unchanged.
                                if (!TextUtils.isEmpty(url)) {
                                    Aplikacja.getInstance().putPref(Aplikacja.getInstance().getString(R.string.preference_server_url), url);
                                }
                                if (!TextUtils.isEmpty(csk)) {
                                    Aplikacja.getInstance().putPref(Aplikacja.getInstance().getString(R.string.preference_qr_csk), csk);
                                }
                                // Integer.parseInt throws on non-numeric text; the catch below
                                // reports it, and since the URL and VANCSK value are written
                                // first, they stay saved even when this step fails.
                                if (!TextUtils.isEmpty(lmwas)) {
                                    // Stored as the months the history screens read (AppPreferences.getHistoryMonths).
                                    new AppPreferences(Aplikacja.getInstance()).setHistoryMonths(Integer.parseInt(lmwas));
                                }
                            } catch (Exception e) {
                                AppUtils.showMessage(getApplicationContext(), e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton("Nie", null)
                    .show();
        } catch (Exception ex) {
            AppUtils.showMessage(getApplicationContext(), ex.getMessage());
        }
    }
}
