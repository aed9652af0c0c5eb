/*
 * Application subclass that keeps a static reference to itself and reads and writes string and
 * boolean settings in one private SharedPreferences file, named by a string resource. On start it
 * removes two network keys from that file. The service address and device ID are derived from
 * those settings. buildTuraToSendDb copies selected tables of the tour SQLite database into a
 * fresh file for sending. onDatabaseUploaded deletes the tour database afterwards, and
 * backupDatabase copies it under a fixed name.
 */
package pl.quarotra.ihm;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import app.core.AppUtils;
import app.util.DateUtils;
import network.ErrorReporter;
import app.util.Log2;

import java.io.File;
import java.util.List;

public class Aplikacja extends Application {
    private static String logTag = Log2.tagOf(Aplikacja.class);

    /**
     * Assigned in onCreate, so getInstance returns null before the application object is created.
     * Most methods below go through it for resources and preferences.
     */
    private static Aplikacja instance;

    public static Aplikacja getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before resetNetworkPrefs, which reads preferences through instance.
        instance = this;
        resetNetworkPrefs();
    }

    private void resetNetworkPrefs() {
        try{
            SharedPreferences prefs;
            // Removes the two keys by their literal names each time the application starts. commit
            // writes synchronously, and any exception is logged rather than rethrown, so startup
            // continues.
            prefs = instance.getSharedPreferences(instance.getString(R.string.plik_preferencji_stale), Aplikacja.MODE_PRIVATE);
            prefs.edit().remove("PREF_WYBOR_USLUGI_SIECIOWEJ_IHM_KEY").commit();
            prefs.edit().remove("PREF_ADRES_BAZOWY_USLUGI_IHMSERWER_KEY").commit();
        } catch (Exception ex){
            ex.printStackTrace();
            Log2.error(logTag, ex.toString());
        }
    }


    /**
     * Returns an empty string when the key is absent.
     */
    public String getPrefString(String prefKazwa) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(instance.getString(R.string.plik_preferencji_stale), Aplikacja.MODE_PRIVATE);
        return prefs.getString(prefKazwa, "");
    }

    public String getPrefStringOrDefault(String prefKazwa, String def) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(instance.getString(R.string.plik_preferencji_stale), Aplikacja.MODE_PRIVATE);
        return prefs.getString(prefKazwa, def);
    }

    public boolean getPrefBoolean(String prefKazwa, boolean defaultVal) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(instance.getString(R.string.plik_preferencji_stale), Aplikacja.MODE_PRIVATE);
        return prefs.getBoolean(prefKazwa, defaultVal);

    }

    /**
     * apply writes to disk in the background, but the new value is visible at once to later reads
     * of the same preferences file. getAppDeviceId relies on this when it reads back an ID it has
     * just stored.
     */
    public void putPref(String key, String value){
        SharedPreferences prefs;
        prefs = getSharedPreferences(instance.getString(R.string.plik_preferencji_stale), Aplikacja.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * The stored ID is seeded with the Android ID only when it is empty. The result is the stored
     * ID when the PREFERENCES_ID_URZADZENIA_MOJE_IS_CHECKED_ boolean is true, and otherwise the
     * current Android ID. Example: on first run with that boolean false, the Android ID is both
     * stored and returned. If the stored value is later changed and the boolean set, the changed
     * value is returned.
     */
    public String getAppDeviceId() {
        boolean myDeviceId_IsChecked = getPrefBoolean(instance.getString(R.string.PREFERENCES_ID_URZADZENIA_MOJE_IS_CHECKED_), false);
        String deviceId_stored = Aplikacja.getInstance().getPrefStringOrDefault(instance.getString(R.string.PREFERENCES_ID_URZADZENIA_KEY), "");
        String deviceId_android_id = DateUtils.getAndroidId(this);
        if(deviceId_stored.isEmpty()) {
            Aplikacja.getInstance().putPref(instance.getString(R.string.PREFERENCES_ID_URZADZENIA_KEY), deviceId_android_id);
        }
        return myDeviceId_IsChecked?Aplikacja.getInstance().getPrefStringOrDefault(instance.getString(R.string.PREFERENCES_ID_URZADZENIA_KEY), ""):deviceId_android_id;
    }

    public String getBaseAddress() {
        return getPrefString(instance.getString(R.string.prefs_ed_AddressBase));
    }

    public String getServiceAddress() {
        String addressService;
        Aplikacja aplikacja = Aplikacja.getInstance();

        String wyborUslugi_Identyfikator = aplikacja.getPrefString(aplikacja.getString(R.string.PREF_WYBOR_USLUGI_SIECIOWEJ_IHM_KEY));
        // The value "0" selects the address saved under the base-address key. Any other value is
        // itself returned as the address, including "" when nothing is saved, so an unset choice
        // yields "".
        if(wyborUslugi_Identyfikator.equals("0")) {
            addressService = aplikacja.getPrefString(aplikacja.getString(R.string.PREF_ADRES_BAZOWY_USLUGI_IHMSERWER_KEY));
        } else {
            addressService = wyborUslugi_Identyfikator;
        }
        return addressService;
    }


    public String getAppName(){
        return "IHM";
    }

    public String getDatabasesDir(){
        // Ends with a slash so database file names can be appended directly.
        return getApplicationInfo().dataDir + "/databases/" ;
    }

    public String getTuraDbPath() {
        return getDatabasesDir() + "DBTura.db3";
    }
    /**
     * Throws when the source file is missing. The output file is deleted first because CREATE
     * TABLE ... AS fails on a table that already exists.
     */
    public File buildTuraToSendDb(String target_dbPath) throws Exception {

        File tourDbFile = new File(target_dbPath);

        if (!tourDbFile.exists()) {
            throw new Exception("Baza tury nie istnieje!");
        }

        String temp_tura_plik_path = Aplikacja.getInstance().getDatabasesDir() + "TURA_DO_WYSLANIA.db3";

        File file_temp = new File(temp_tura_plik_path);

        SQLiteDatabase temp_db = null;

        if (file_temp.exists()) {
            file_temp.delete();
        }

        temp_db = SQLiteDatabase.openDatabase(file_temp.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);

        // The source is attached under the schema name TURA. SQLite schema names are
        // case-insensitive, so the tura. prefixes below refer to it.
        temp_db.execSQL("ATTACH DATABASE ? AS TURA", new Object[] { target_dbPath });
        List<Pair<String, String>> pairList = temp_db.getAttachedDbs();
        Log2.debug(logTag, pairList.toString());


        temp_db.execSQL("CREATE TABLE main.KONFIG AS select * from tura.KONFIG");



        temp_db.execSQL("CREATE TABLE main.SL_FORM_PLATNOSCI AS select * from tura.SL_FORM_PLATNOSCI");
        // Only products that appear in at least one document line are copied; group by reduces the
        // subquery to distinct IDs.
        temp_db.execSQL("CREATE TABLE main.TOWARY AS select * from tura.TOWARY t where t.TOWARY_ID in (select TOWARY_ID from tura.DOKUMENTY_POZ group by TOWARY_ID)");
        temp_db.execSQL("CREATE TABLE main.DOKUMENTY AS select * from tura.DOKUMENTY");
        temp_db.execSQL("CREATE TABLE main.DOKUMENTY_POZ AS select * from tura.DOKUMENTY_POZ");
        temp_db.execSQL("CREATE TABLE main.DOKUMENTY_SUMA AS select * from tura.DOKUMENTY_SUMA");
        // A contractor is kept when a document references it or when it is flagged CZY_NOWY=1;
        // union drops the duplicates.
        temp_db.execSQL("CREATE TABLE main.KONTRAHENCI AS select * from tura.KONTRAHENCI k where  k.KONTRAHENCI_ID in (" +
                "\tselect KONTRAHENCI_ID from tura.DOKUMENTY group by KONTRAHENCI_ID " +
                "\tunion " +
                "\tselect KONTRAHENCI_ID from tura.KONTRAHENCI where CZY_NOWY=1 " +
                ")");
        // Reads main.KONTRAHENCI, so it must run after that table is created. Delivery addresses
        // of contractors left out above are left out here too.
        temp_db.execSQL("CREATE TABLE main.ADRESY_DOSTAW AS select * from tura.ADRESY_DOSTAW ad where KONTRAHENCI_ID in (select KONTRAHENCI_ID from main.KONTRAHENCI)");
        temp_db.execSQL("CREATE TABLE main.FAKTURY_NIEROZLICZONE AS select * from tura.FAKTURY_NIEROZLICZONE");

        temp_db.execSQL("CREATE TABLE main.DOKUMENTY_KASOWE AS select * from tura.DOKUMENTY_KASOWE");

        temp_db.execSQL("CREATE TABLE main.GEO_LOK AS select * from tura.GEO_LOK");


        // Detached before close, so the returned file holds only the copied tables and the source
        // database is released.
        temp_db.execSQL("DETACH DATABASE TURA");

        temp_db.close();
        Log2.debug(logTag, "plik_bazy_do_wyslania: " + file_temp.getAbsolutePath());
        Log2.debug(logTag, " istnieje: " + file_temp.exists());
        Log2.debug(logTag, " rozmiar plik_bazy_do_wyslania: " + file_temp.length());

        // The returned database is already closed, so the caller can read or send the file
        // directly.
        return file_temp;

    }


    /**
     * Runs after the server has taken the tour database. Its file is removed, so the main screen
     * opens logon for the next tour.
     */
    public void onDatabaseUploaded() {
        AppUtils.deleteDatabaseFile();
    }

    public boolean backupDatabase(){
        // Copies the tour database under the name DBTura_last.db3; the boolean result comes
        // straight from ErrorReporter.copyFile.
        return ErrorReporter.copyFile(
                new File(getTuraDbPath()),
                "DBTura_last.db3",
                true) ;
    }



}
