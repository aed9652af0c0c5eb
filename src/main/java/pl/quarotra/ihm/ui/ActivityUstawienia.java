/*
 * Edits app settings stored in AppPreferences. onCreate colours the status and navigation bars,
 * binds the views, fills the spinners from array resources, then loadSettings copies the stored
 * values into the widgets. Save writes the widget values back and closes, while cancel and back
 * close without writing. Spinner selection matches stored text to item text without regard to
 * case.
 */
package pl.quarotra.ihm.ui;

import pl.quarotra.ihm.R;
import app.core.AppPreferences;
import app.core.ServerConfig;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.material.button.MaterialButton;

public class ActivityUstawienia extends androidx.appcompat.app.AppCompatActivity {

    private AppPreferences settings;
    private Spinner planTypeSpinner;
    private Spinner roleSpinner;
    private EditText serverUrlField;
    private Spinner questionModeSpinner;
    private CheckBox purchasePricesBox;
    private CheckBox productDetailsBox;
    private CheckBox hideSentBox;
    /**
     * Its items are parsed with Integer.parseInt on save, so each entry in its array must be a
     * plain integer string or saving throws.
     */
    private Spinner monthsSpinner;

    private void onCancelClick(View view) {
        closeScreen();
    }

    private void loadSettings() {
        this.planTypeSpinner.setSelection(indexOfValue(this.planTypeSpinner, this.settings.getPlanType()));
        this.roleSpinner.setSelection(indexOfValue(this.roleSpinner, this.settings.getRoleName()));

        // A null or empty stored URL is replaced by ServerConfig.serverUrl and written to
        // preferences right away, even if the user later cancels.
        if (TextUtils.isEmpty(this.settings.getServerUrl()))
            this.settings.setServerUrl(ServerConfig.serverUrl);

        this.serverUrlField.setText(this.settings.getServerUrl());
        this.questionModeSpinner.setSelection(indexOfValue(this.questionModeSpinner, this.settings.getQuestionMode()));

        this.purchasePricesBox.setChecked(this.settings.isPurchasePricesShown());
        this.productDetailsBox.setChecked(this.settings.isProductDetailsShown());
        this.hideSentBox.setChecked(this.settings.isSentDocumentsHidden());

        // The stored month count is turned into text so it can be matched against the spinner
        // items.
        this.monthsSpinner.setSelection(indexOfValue(this.monthsSpinner, String.valueOf(this.settings.getHistoryMonths())));
    }

    private void saveSettings() {
        this.settings.setPlanType(this.planTypeSpinner.getSelectedItem().toString());
        this.settings.setRoleName(this.roleSpinner.getSelectedItem().toString());
        // The URL is saved exactly as typed in the field.
        this.settings.setServerUrl(this.serverUrlField.getText().toString());
        this.settings.setQuestionMode(this.questionModeSpinner.getSelectedItem().toString());

        this.settings.setPurchasePricesShown(this.purchasePricesBox.isChecked());
        this.settings.setProductDetailsShown(this.productDetailsBox.isChecked());
        this.settings.setSentDocumentsHidden(this.hideSentBox.isChecked());

        this.settings.setHistoryMonths(Integer.parseInt(this.monthsSpinner.getSelectedItem().toString()));
    }

    private void closeScreen() {
        hideKeyboard();
        finish();
    }

    private void saveAndClose() {
        saveSettings();
        closeScreen();
    }

    /**
     * Returns the first position whose text equals the value ignoring case, else 0, so a null or
     * unknown stored value selects the first item. Example: for items "A", "B", the value "b"
     * gives 1.
     */
    private int indexOfValue(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value))
                return i;
        }

        return 0;
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    private void hideKeyboard() {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    private void bindViews() {
        ImageView backButton = (ImageView)findViewById(2131362105);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityUstawienia.this.onBackClick(v);
            }
        });

        this.planTypeSpinner = findViewById(2131362324);
        this.roleSpinner = findViewById(2131362325);
        this.serverUrlField = findViewById(2131362052);
        this.questionModeSpinner = findViewById(2131362323);

        this.purchasePricesBox = findViewById(2131361956);
        this.productDetailsBox = findViewById(2131361955);
        this.hideSentBox = findViewById(2131361957);

        this.monthsSpinner = findViewById(2131362322);

        // Each spinner is filled from its own array resource with the platform's standard item and
        // dropdown layouts.
        ArrayAdapter planTypeAdapter = ArrayAdapter.createFromResource(this, 2130903042, android.R.layout.simple_spinner_item);
        planTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.planTypeSpinner.setAdapter(planTypeAdapter);

        ArrayAdapter roleAdapter = ArrayAdapter.createFromResource(this, 2130903043, android.R.layout.simple_spinner_item);
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.roleSpinner.setAdapter(roleAdapter);

        ArrayAdapter questionModeAdapter = ArrayAdapter.createFromResource(this, 2130903041, android.R.layout.simple_spinner_item);
        questionModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.questionModeSpinner.setAdapter(questionModeAdapter);

        ArrayAdapter monthsAdapter = ArrayAdapter.createFromResource(this, 2130903040, android.R.layout.simple_spinner_item);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.monthsSpinner.setAdapter(monthsAdapter);

        MaterialButton saveButton = findViewById(2131361930);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ActivityUstawienia.this.onSaveClick(v); }
        });
        MaterialButton cancelButton = findViewById(2131361929);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ActivityUstawienia.this.onCancelClick(v); }
        });
    }

    private void onSaveClick(View view) {
        saveAndClose();
    }

    private void onBackClick(View view) {
        closeScreen();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558445);

        // The status bar and navigation bar are given the same colour.
        int statusColor = getResources().getColor(2131099745);
        getWindow().setStatusBarColor(statusColor);
        getWindow().setNavigationBarColor(statusColor);

        this.settings = new AppPreferences(this);
        bindViews();
        // loadSettings runs after bindViews because it selects values in the adapters that
        // bindViews attaches.
        loadSettings();
    }

}
