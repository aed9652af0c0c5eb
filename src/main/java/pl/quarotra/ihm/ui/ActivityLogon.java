/*
 * Login screen that stores a user id and starts downloading the working database. onCreate presets
 * the result to RESULT_OK and then loads the stored id into the field. onBackPressed switches the
 * result to RESULT_CANCELED, so the caller can tell a back exit from any other finish. Tapping
 * login writes the field to AppPreferences before calling RozpocznijPrace, which reads the id back
 * from the preferences rather than from the field.
 */
package pl.quarotra.ihm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.core.AppUtils;
import app.core.AppPreferences;

import app.database.DatabaseAdapter;

import network.ApiUrls;

import pl.quarotra.ihm.R;

import app.main.ui.BarcodeActivity;
import app.main.ui.DatabaseDownloadTask;

import com.google.zxing.integration.android.IntentIntegrator;

public class ActivityLogon extends BarcodeActivity {

    private AppPreferences settings;
    private EditText userIdInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon);

        setResult(RESULT_OK);

        settings = new AppPreferences(this);

        initViews();
        loadUserId();
    }

    // region Forward method calls

    private void initViews() {

        userIdInput = findViewById(R.id.logon_field_user_id);

        Button buttonLogin = findViewById(R.id.logon_btn_login);
        if (buttonLogin != null) {
            buttonLogin.setOnClickListener(this::onLoginClicked);
        }

        Button buttonSettings = findViewById(R.id.logon_btn_settings);
        if (buttonSettings != null) {
            buttonSettings.setOnClickListener(this::onSettingsClicked);
        }

        // The scan's result comes back to BarcodeActivity.onActivityResult, which offers a
        // connection-config code for import.
        findViewById(R.id.logon_btn_scan_config).setOnClickListener(v -> new IntentIntegrator(this).initiateScan());
    }

    private void onLoginClicked(View buttonView) {
        saveUserId();
        RozpocznijPrace(buttonView);
    }

    private void onSettingsClicked(View buttonView) {
        openSettings();
    }

    // endregion

    // region Custom methods

    private void loadUserId() {
        // Prefills the field with whatever id AppPreferences currently holds.
        userIdInput.setText(settings.getUserId());
    }

    private void saveUserId() {
        settings.setUserId(userIdInput.getText().toString());
    }

    public void openSettings() {
        Intent settingsActivity = new Intent(this, ActivityUstawienia.class);
        startActivity(settingsActivity);
    }

    // endregion

    public void RozpocznijPrace(View view) {

        String userId = settings.getUserId();
        // TextUtils.isEmpty rejects null and "", but an id made only of spaces passes this check.
        if (TextUtils.isEmpty(userId)) {
            AppUtils.showErrorAlert(this, "Pole \"Identyfikator użytkownika\" jest puste!");
            return;
        }

        try {

            if (!AppUtils.databaseFileExists()) {
                DatabaseAdapter database = new DatabaseAdapter(getBaseContext());
                database.open();
                // Closed again, so no connection is left on the file the download overwrites.
                database.closeDatabase(true);
            }

            // Both URLs come from ApiUrls inside the try, so an exception while building them is
            // shown as an alert and no task is started.
            String urlDownloadDatabase = ApiUrls.databaseDownloadUrl();
            String urlEcho = ApiUrls.serviceUrl("echo");

            // The task receives the database URL first, then the "echo" endpoint URL.
            new DatabaseDownloadTask(this).startWith(new String[]{urlDownloadDatabase, urlEcho});
        } catch (Exception ex) {
            AppUtils.showErrorAlert(ActivityLogon.this, ex.getMessage());
        }

    }

    @Override
    public void onBackPressed()
    {
        // Set before super so the cancelled result is in place when the activity finishes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

}
