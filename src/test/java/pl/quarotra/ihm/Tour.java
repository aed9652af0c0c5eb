package pl.quarotra.ihm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.AppPreferences;
import pl.quarotra.ihm.ui.ActivityLogon;

/** Shared steps of the tests: the server address as the settings store it, and a logon through ActivityLogon. */
public class Tour {

    /** Runs the main looper until the condition holds; the app's tasks work on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timeout");
    }

    public static void useServer(String url) {
        new AppPreferences(RuntimeEnvironment.getApplication()).setServerUrl(url);
    }

    /** Logs on as the user through the logon screen against the server's replacement; returns the screen. */
    public static ActivityLogon logOn(String userId) {
        useServer(TestAplikacja.serverUrl());
        ActivityLogon logon = Robolectric.buildActivity(ActivityLogon.class).setup().get();
        ((EditText) logon.findViewById(R.id.logon_field_user_id)).setText(userId);
        logon.findViewById(R.id.logon_btn_login).performClick();
        waitFor(logon::isFinishing);
        return logon;
    }
}
