/*
 * Form for adding or changing a contractor's name, tax number, address and contact fields.
 * onCreate takes the id from ID_KONTRAHENTA and finds the views in initViews. It then calls
 * fillForm, which loads the record only when the id is above zero. Saving copies every input into
 * ContentValues keyed by column name, hands them with the same id to TuraDatabase.saveContractor,
 * and then closes the editor.
 */
package pl.quarotra.ihm.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.core.AppUtils;

import app.database.DatabaseAdapter;
import app.database.TuraDatabase;

import app.sales.model.Customer;

import pl.quarotra.ihm.R;

import app.main.ui.BarcodeActivity;

public class ActivityKontrahentEdit extends BarcodeActivity {

    /**
     * 0, the default when no extra is given, selects add mode in fillForm; any positive value
     * selects edit mode.
     */
    private int contractorId = 0;
    /**
     * Set only by fillForm in edit mode and read nowhere else here; saving uses the form inputs,
     * not this object.
     */
    private Customer contractor;

    private TextView titleView;
    private EditText fullNameInput;
    private EditText shortNameInput;
    private EditText nipInput;
    private EditText addressInput;
    private EditText postalCodeInput;
    private EditText cityInput;
    private EditText phoneInput;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontrahent_edit);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contractorId = extras.getInt("ID_KONTRAHENTA", 0);
        }

        initViews();
        // Must follow initViews, because fillForm writes into the view fields that initViews
        // assigns.
        fillForm();

    }

    // region Forward method calls

    private void initViews() {

        titleView = findViewById(R.id.ke_label_naglowek);

        fullNameInput = findViewById(R.id.ke_input_nazwa_pelna);
        shortNameInput = findViewById(R.id.ke_input_skrot);
        nipInput = findViewById(R.id.ke_input_nip);
        addressInput = findViewById(R.id.ke_input_adres);
        postalCodeInput = findViewById(R.id.ke_input_kod_pocztowy);
        cityInput = findViewById(R.id.ke_input_poczta);
        phoneInput = findViewById(R.id.ke_input_nr_telefonu);
        emailInput = findViewById(R.id.ke_input_adres_email);

        MaterialButton buttonSave = findViewById(R.id.ke_button_accept);
        if (buttonSave != null) {
            buttonSave.setOnClickListener(this::onSaveClicked);
        }

        MaterialButton buttonCancel = findViewById(R.id.ke_button_cancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(this::onCancelClicked);
        }
    }

    private void onSaveClicked(View button) {
        saveAndClose();
    }

    private void onCancelClicked(View button) {
        closeEditor();
    }

    // endregion

    // region Custom methods

    private void fillForm() {

        if (contractorId > 0) {

            titleView.setText("Edytuj kontrahenta");

            TuraDatabase database = DatabaseAdapter.getInstance();

            try {
                // If this throws, the alert is shown, the title already reads edit, and the inputs
                // stay empty.
                contractor = database.getContractor(contractorId);
            } catch (Exception ex) {
                AppUtils.showErrorAlert(ActivityKontrahentEdit.this, ex.getMessage());
                return;
            }

            fullNameInput.setText(AppUtils.nullToEmpty(contractor.name));
            shortNameInput.setText(AppUtils.nullToEmpty(contractor.shortName));
            nipInput.setText(AppUtils.nullToEmpty(contractor.nip));
            addressInput.setText(AppUtils.nullToEmpty(contractor.address));
            postalCodeInput.setText(AppUtils.nullToEmpty(contractor.postalCode));
            // The city input is filled from locality and written back under the POCZTA column.
            cityInput.setText(AppUtils.nullToEmpty(contractor.locality));
            phoneInput.setText(AppUtils.nullToEmpty(contractor.phoneNumber));
            emailInput.setText(AppUtils.nullToEmpty(contractor.email));

        } else {

            titleView.setText("Dodaj kontrahenta");

        }

    }

    private void saveContractor() {

        TuraDatabase database = DatabaseAdapter.getInstance();

        try {

            ContentValues values = new ContentValues();

            // getText().toString() yields an empty string for an empty input, so blank fields are
            // stored as empty strings rather than left out.
            values.put("NAZWA_PELNA", fullNameInput.getText().toString());
            values.put("SKROT", shortNameInput.getText().toString());
            values.put("NIP", nipInput.getText().toString());
            values.put("KOD_POCZTOWY", postalCodeInput.getText().toString());
            values.put("POCZTA", cityInput.getText().toString());
            values.put("ADRES", addressInput.getText().toString());

            // These three fixed values are written on every save, for edited contractors as well
            // as new ones.
            values.put("TYP", "FK");
            values.put("CZY_NOWY", 1);
            values.put("RABAT_OGOLNY", 0);

            values.put("NR_TELEFONU", phoneInput.getText().toString());
            values.put("ADRES_EMAIL", emailInput.getText().toString());

            // The id goes along unchanged: 0 when adding, the loaded id when editing.
            database.saveContractor(contractorId, values);

        } catch (Exception ex) {
            AppUtils.showErrorAlert(ActivityKontrahentEdit.this, ex.getMessage());
        }

    }

    private void closeEditor() {
        super.hideKeyboard();
        finish();
    }

    private void saveAndClose() {

        saveContractor();

        // Runs even when saveContractor caught an exception, so the editor finishes right after
        // the error alert is requested.
        closeEditor();

    }

    // endregion

}
