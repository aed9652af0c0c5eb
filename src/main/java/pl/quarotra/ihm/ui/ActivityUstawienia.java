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

/**
 * Settings screen. Loads preferences into spinners, checkboxes and the server URL field, and
 * writes them back only on save.
 */
public class ActivityUstawienia extends androidx.appcompat.app.AppCompatActivity {

    private AppPreferences settings;
    private Spinner unitSpinner;
    private Spinner formatSpinner;
    private EditText nameField;
    private Spinner sortSpinner;
    private CheckBox option1Box;
    private CheckBox option2Box;
    private CheckBox option3Box;
    private Spinner decimalsSpinner;

    private void onCancelClick(View view) {
        closeScreen();
    }

    /**
     * The spinner adapters must already be set by bindViews. Without them, indexOfValue sees no
     * items and every spinner falls to index 0.
     */
    private void loadSettings() {
        this.unitSpinner.setSelection(indexOfValue(this.unitSpinner, this.settings.getPlanType()));
        this.formatSpinner.setSelection(indexOfValue(this.formatSpinner, this.settings.getRoleName()));

        // An empty stored URL is replaced by the default and persisted at once, even if the user
        // then cancels.
        if (TextUtils.isEmpty(this.settings.getServerUrl()))
            this.settings.setServerUrl(ServerConfig.serverUrl);

        this.nameField.setText(this.settings.getServerUrl());
        this.sortSpinner.setSelection(indexOfValue(this.sortSpinner, this.settings.getQuestionMode()));

        this.option1Box.setChecked(this.settings.isDarkMode());
        this.option2Box.setChecked(this.settings.isNotificationsEnabled());
        this.option3Box.setChecked(this.settings.isDebugMode());

        // The integer is matched as text against the spinner entries, e.g. 3 matches "3".
        this.decimalsSpinner.setSelection(indexOfValue(this.decimalsSpinner, String.valueOf(this.settings.getRetryCount())));
    }

    private void saveSettings() {
        this.settings.setPlanType(this.unitSpinner.getSelectedItem().toString());
        this.settings.setRoleName(this.formatSpinner.getSelectedItem().toString());
        this.settings.setServerUrl(this.nameField.getText().toString());
        this.settings.setQuestionMode(this.sortSpinner.getSelectedItem().toString());

        this.settings.setDarkMode(this.option1Box.isChecked());
        this.settings.setNotificationsEnabled(this.option2Box.isChecked());
        this.settings.setDebugMode(this.option3Box.isChecked());

        // parseInt requires every entry of this spinner's array to be an integer string; otherwise
        // NumberFormatException is thrown while saving.
        this.settings.setRetryCount(Integer.parseInt(this.decimalsSpinner.getSelectedItem().toString()));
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
     * Matching ignores case. An unknown or null value falls back to index 0, so saving without a
     * change writes the first entry back.
     */
    private int indexOfValue(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value))
                return i;
        }

        return 0;
    }

    /**
     * The keyboard is hidden only when some view holds focus.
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

        this.unitSpinner = findViewById(2131362324);
        this.formatSpinner = findViewById(2131362325);
        this.nameField = findViewById(2131362052);
        this.sortSpinner = findViewById(2131362323);

        this.option1Box = findViewById(2131361956);
        this.option2Box = findViewById(2131361955);
        this.option3Box = findViewById(2131361957);

        this.decimalsSpinner = findViewById(2131362322);

        ArrayAdapter unitAdapter = ArrayAdapter.createFromResource(this, 2130903042, android.R.layout.simple_spinner_item);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.unitSpinner.setAdapter(unitAdapter);

        ArrayAdapter formatAdapter = ArrayAdapter.createFromResource(this, 2130903043, android.R.layout.simple_spinner_item);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.formatSpinner.setAdapter(formatAdapter);

        ArrayAdapter sortAdapter = ArrayAdapter.createFromResource(this, 2130903041, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.sortSpinner.setAdapter(sortAdapter);

        ArrayAdapter decimalsAdapter = ArrayAdapter.createFromResource(this, 2130903040, android.R.layout.simple_spinner_item);
        decimalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.decimalsSpinner.setAdapter(decimalsAdapter);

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

        // The same color is applied to both the status bar and the navigation bar.
        int statusColor = getResources().getColor(2131099745);
        getWindow().setStatusBarColor(statusColor);
        getWindow().setNavigationBarColor(statusColor);

        // Created before bindViews and loadSettings, which both depend on it.
        this.settings = new AppPreferences(this);
        bindViews();
        loadSettings();
    }

}
