/*
 * Reads and writes the app's settings in one private SharedPreferences file whose name comes from
 * a string resource. Each getter looks up one key, whose name is itself a string resource resolved
 * through the stored context on every call, and returns a fixed default when the key is missing.
 * Each setter opens an editor, puts one value under its key and commits it before returning.
 * Instances cache no values, so separate instances built from the same context see each other's
 * writes.
 */
package app.core;

import pl.quarotra.ihm.R;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private SharedPreferences preferences;
    /**
     * Kept so that key names can be resolved from string resources in each getter and setter; it
     * must stay usable for the object's lifetime.
     */
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE is a static Context constant reached through the instance; it keeps the
        // file readable only by this app.
        preferences = context.getSharedPreferences(context.getString(R.string.app_preferences_name), context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        // A missing URL, user id or token reads as the empty string, so callers cannot tell an
        // unset value from a stored empty one.
        return preferences.getString(context.getString(R.string.preference_server_url), "");
    }

    public String getUserId() {
        return preferences.getString(context.getString(R.string.preference_user_id), "");
    }

    public String getAuthToken() {
        return preferences.getString(context.getString(R.string.preference_auth_token), "");
    }

    /**
     * Stored under preference_retry_count, the same key that setHistoryMonths writes.
     */
    public int getHistoryMonths() {
        // An unset month count reads as 3.
        return preferences.getInt(context.getString(R.string.preference_retry_count), 3);
    }

    public boolean isProductDetailsShown() {
        return preferences.getBoolean(context.getString(R.string.preference_notifications_enabled), false);
    }

    public boolean isPurchasePricesShown() {
        return preferences.getBoolean(context.getString(R.string.preference_dark_mode), false);
    }

    public String getQuestionMode() {
        // An unset question mode reads as "Pytaj", and an unset role as "Preseller".
        return preferences.getString(context.getString(R.string.preference_question_mode), "Pytaj");
    }

    public String getPlanType() {
        // "Podstawowy" is both the default here and the value ReminderListAdapter compares
        // against, so an unset plan type hides its warning icon.
        return preferences.getString(context.getString(R.string.preference_plan_type), "Podstawowy");
    }

    public String getRoleName() {
        return preferences.getString(context.getString(R.string.preference_role_name), "Preseller");
    }

    public boolean isAvailableOnly() {
        // Unlike the other flags, available-only is on when nothing was stored.
        return preferences.getBoolean(context.getString(R.string.preference_sync_enabled), true);
    }

    public boolean isSentDocumentsHidden() {
        return preferences.getBoolean(context.getString(R.string.preference_debug_mode), false);
    }

    public void setServerUrl(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_server_url), value);
        // commit() writes to storage synchronously on the calling thread and returns whether it
        // succeeded; the result is not used here.
        editor.commit();
    }

    public void setUserId(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_user_id), value);
        editor.commit();
    }

    public void setAuthToken(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_auth_token), value);
        editor.commit();
    }

    public void setHistoryMonths(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.preference_retry_count), value);
        editor.commit();
    }

    public void setProductDetailsShown(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.preference_notifications_enabled), value);
        editor.commit();
    }

    public void setPurchasePricesShown(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.preference_dark_mode), value);
        editor.commit();
    }

    public void setQuestionMode(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_question_mode), value);
        editor.commit();
    }

    public void setPlanType(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_plan_type), value);
        editor.commit();
    }

    public void setRoleName(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_role_name), value);
        editor.commit();
    }

    public void setAvailableOnly(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.preference_sync_enabled), value);
        editor.commit();
    }

    public void setSentDocumentsHidden(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.preference_debug_mode), value);
        editor.commit();
    }

    public void setDatabaseVersion(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        // No getter in this class reads this key; it is only written here.
        editor.putInt(context.getString(R.string.preference_database_version), value);
        editor.commit();
    }
}
