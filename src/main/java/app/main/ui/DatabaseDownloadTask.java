/*
 * Downloads the database file in three steps: a GET to a ping address to check the server answers,
 * then a GET that streams the database URL into the path from Aplikacja.getTuraDbPath while a
 * blocking progress dialog shows percentages. Arguments arrive as a String array: database URL
 * first, ping URL second. At the end the dialog is dismissed and the result checked. The stored
 * database version is updated and the activity finished only if the file exists and has a config
 * table; otherwise the failing step's message is shown.
 */
package app.main.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import app.core.BackgroundTask;
import app.core.AppPreferences;
import app.core.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.quarotra.ihm.Aplikacja;
import pl.quarotra.ihm.R;

public class DatabaseDownloadTask extends BackgroundTask {
    /**
     * Held weakly so the running task does not keep its activity from being collected; it is read
     * in onPreExecute and showResult.
     */
    private final WeakReference contextRef;
    private final AppPreferences settings;
    private ProgressDialog progressDialog;
    /**
     * Set by whichever step of downloadDatabase fails and shown by showResult; it stays empty on
     * success.
     */
    private String errorMessage = "";

    public DatabaseDownloadTask(Context context) {
        this.contextRef = new WeakReference(context);
        this.settings = new AppPreferences(context);
    }

    /**
     * Checks run in order: a failed download shows errorMessage, otherwise the file must exist and
     * contain the config table before the version is saved and the context, which must be an
     * Activity for the cast, is finished.
     */
    private void showResult(boolean connected){
        Context context = (Context) contextRef.get();

        if(!connected)
            AppUtils.showMessage(context, errorMessage);
        else if(AppUtils.databaseFileExists())
        {
            if(AppUtils.hasConfigTable()) {
                settings.setDatabaseVersion(AppUtils.getDatabaseVersion(Aplikacja.getInstance().getTuraDbPath()));
                ((Activity)context).finish();
            }
            else
                AppUtils.showMessage(context, "Baza jest nieprawidłowa!");
        }
        else
            AppUtils.showMessage(context, "Plik bazy nie istnieje!");
    }

    @Override
    protected Object doInBackground(Object args) {
        return downloadDatabase((String[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        Context context = (Context) contextRef.get();

        // The dialog cannot be cancelled by back or outside taps, so it stays until handleResult
        // dismisses it.
        progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Trwa przygotowanie bazy danych do pobrania. To może potrwać kilka minut...");
        progressDialog.setIndeterminate(true);
        // disable dismiss by tapping outside of the dialog
        progressDialog.setCanceledOnTouchOutside(false);
        // show dialog
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object progress) {
        updateProgress((Integer)progress);
    }

    /**
     * Returns true only when both requests succeed and the whole body is written; every failure
     * path sets errorMessage and returns false.
     */
    protected Boolean downloadDatabase(String[] args)
    {
        String databaseUrl = args[0];
        String pingUrl = args[1];

        int count;
        byte data[] = new byte[4096];
        // Starts at 200 so an error message built before any response still has a code to print.
        int respondCode = 200;
        String respondMessage = "";
        InputStream input = null;
        OutputStream output = null;

        try {
            // IHMSerwer ping
            try {
                URL ihmserverUrl = new URL(pingUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) ihmserverUrl.openConnection();
                // The ping's status code is read but not checked, so any HTTP reply counts as
                // reachable; only an exception, such as a refused connection or the 5-second
                // timeout, stops the task.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                respondCode = urlConnection.getResponseCode();
                respondMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
            }
            catch(Exception ex)
            {
                errorMessage = ex.getMessage() + "\ncode: " + respondCode + ", msg: " + respondMessage;
                return false;
            }

            URL url = new URL(databaseUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            // Each read may wait up to five minutes before throwing.
            urlConnection.setReadTimeout(5*60*1000); // 5min
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            respondCode = urlConnection.getResponseCode();
            respondMessage = urlConnection.getResponseMessage();

            if(respondCode != HttpURLConnection.HTTP_OK) {
                errorMessage = "code: " + respondCode + ", msg: " + respondMessage;
                return false;
            }

            int lenghtOfFile = urlConnection.getContentLength();

            // getContentLength gives -1 when no length is declared, so such responses are refused;
            // this also keeps the percentage division below from dividing by zero.
            if(lenghtOfFile <= 0) {
                errorMessage = "code: " + respondCode + ", contentLength: 0";
                return false;
            }

            // download the file
            String filePath = Aplikacja.getInstance().getTuraDbPath();

            input = new BufferedInputStream(urlConnection.getInputStream());

            File dbFile = new File(filePath);

            output  = new FileOutputStream(dbFile);

            long total = 0;

            // Progress uses long arithmetic: for a 10,000,000-byte file, after 2,500,000 bytes
            // total*100 is 250,000,000, divided by the length gives 25. The target file is opened
            // only after all checks pass, so a refused response leaves an existing file untouched.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress((int)(total*100/lenghtOfFile));
                output.write(data, 0, count);
            }

            output.flush();

            // close the streams
            output.close();
            input.close();

        } catch (Exception e) {
            // Any exception after the ping lands here, including a broken stream mid-transfer, in
            // which case a partly written file stays on disk.
            errorMessage = e.getMessage() + "\ncode: " + respondCode + ", msg: " + respondMessage;
            // closing the connection's stream also releases its socket
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            return false;
        }
        return true;
    }

    protected void handleResult(Boolean result)
    {
        progressDialog.dismiss();
        // The dialog is dismissed before the result is handled, so any message or finish happens
        // with no dialog left showing.
        showResult(result);
    }

    protected void updateProgress(Integer progress)
    {
        // The first update turns the spinner into a 0–100 bar; above 99 the message reads as
        // finished instead of a percentage.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress);
        String msg = (progress > 99) ? "zakończone" : "pobrane " + progress + "%";
        progressDialog.setMessage(msg);
    }
}
