/*
 * Uploads a copy of the local database. A GET to a ping address confirms the server answers; then
 * a file built by Aplikacja.buildTuraToSendDb is streamed to the upload URL as a
 * multipart/form-data POST, with percentages in a blocking progress dialog. Arguments arrive as a
 * String array: upload URL first, ping URL second. On HTTP 200 the database adapter is marked
 * uploaded and the application notified. In every case the dialog is dismissed and the optional
 * listener gets this class name and the error message, which is empty on success.
 */
package app.main.ui;

import android.app.ProgressDialog;
import android.content.Context;

import app.core.BackgroundTask;
import app.core.UpdateListener;

import app.database.DatabaseAdapter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.quarotra.ihm.Aplikacja;
import pl.quarotra.ihm.R;

public class DatabaseUploadTask extends BackgroundTask {
    private final WeakReference contextRef;
    /**
     * Public and may be null; handleResult checks it, so a task without a listener just closes its
     * dialog.
     */
    public UpdateListener listener;
    private ProgressDialog progressDialog;
    /**
     * Stays empty when the upload succeeds, so a listener can treat an empty string as success.
     */
    private String errorMessage = "";

    public DatabaseUploadTask(Context context, UpdateListener listener) {
        contextRef = new WeakReference(context);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object args) {
        return uploadDatabase((String[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        Context context = (Context) contextRef.get();

        progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Trwa przygotowanie bazy danych do wysłania. To może potrwać kilka minut...");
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
     * Returns true only when the ping answers and the POST gets HTTP 200; every failure sets
     * errorMessage and returns false.
     */
    protected Boolean uploadDatabase(String[] args)
    {
        String databaseUrl = args[0];
        String pingUrl = args[1];

        int maxBufferSize = 4 * 1024;
        byte data[] = new byte[maxBufferSize];
        int respondCode = 200;
        String respondMessage = "";

        String twoHyphens = "--";
        // Must match the boundary declared in the Content-Type header: each part starts with "--"
        // plus this value, and the body ends with it followed by "--".
        String boundary = "*****";
        FileInputStream fileInputStream = null;
        HttpURLConnection connection = null;

        try {
            // IHMSerwer ping
            try {
                URL ihmserverUrl = new URL(pingUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) ihmserverUrl.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5 * 60 * 1000); // 5min
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                respondCode = urlConnection.getResponseCode();
                respondMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
            } catch(Exception ex)
            {
                errorMessage = ex.getMessage() + "\ncode: " + respondCode + ", msg: " + respondMessage;
                return false;
            }

            Aplikacja app = Aplikacja.getInstance();

            // The file sent is the one buildTuraToSendDb returns for the current database path,
            // not the database path itself.
            File dbTura = app.buildTuraToSendDb(app.getTuraDbPath());
            File file = new File(dbTura.getAbsolutePath());

            fileInputStream = new FileInputStream(file);

            // open a URL connection
            URL url = new URL(databaseUrl);
            // Open a HTTP connection to the URL
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Kept outside the try so the catch block can disconnect it if writing or reading the
            // reply fails.
            connection = urlConnection;

            urlConnection.setConnectTimeout(5000);

            // Allow Inputs
            urlConnection.setDoInput(true);
            // Allow Outputs
            urlConnection.setDoOutput(true);
            // Don't use a cached copy.
            urlConnection.setUseCaches(false);
            // Use a post method.
            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            urlConnection.setRequestProperty("Content-Disposition", "form-data; name=\"baza_tury\";filename=\"DBTura.db3\"");

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

            // The body holds two parts: a text field named reference, then the file part named
            // baza_tury with filename DBTura.db3; each part's headers end with an empty line
            // before its content.
            dos.writeBytes(twoHyphens + boundary + "\r\n");

            dos.writeBytes("Content-Disposition: form-data; name=\"reference\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes("my_refrence_text");
            dos.writeBytes("\r\n");

            dos.writeBytes(twoHyphens + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"baza_tury\";filename="
                    + "\"DBTura.db3\"" + "\r\n");
            dos.writeBytes("\r\n");

            // available() is read before any data is consumed and serves as the total for the
            // percentage.
            int fileSize = fileInputStream.available();
            int bytesRead = 0;
            int bufferAccumulated = 0;

            bytesRead = fileInputStream.read(data, 0, maxBufferSize);

            // read file and write it into form...
            while (bytesRead > 0) {
                dos.write(data, 0, bytesRead);
                bufferAccumulated += bytesRead;
                // publishing the progress....
                publishProgress((int)(bufferAccumulated * 100L / fileSize));
                bytesRead = fileInputStream.read(data, 0, maxBufferSize);
            } // while...

            // send multipart form data necesssary after file data...
            dos.writeBytes("\r\n");
            // The CRLF ends the file content, and the boundary with trailing "--" marks the last
            // part.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + "\r\n");
            // close streams
            fileInputStream.close();
            dos.close();
            dos.flush();

            // Waits for the server's reply to the finished request.
            respondCode = urlConnection.getResponseCode();
            respondMessage = urlConnection.getResponseMessage();

            if(respondCode != HttpURLConnection.HTTP_OK) {
                errorMessage = "code: " + respondCode + ", msg: " + respondMessage;
                return false;
            }

            // Reached only after HTTP 200, so a failed attempt never sets the uploaded flag or
            // calls onDatabaseUploaded.
            DatabaseAdapter.getInstance().setUploaded(true);
            app.onDatabaseUploaded();

        } catch (Exception e) {
            // Any exception after the ping lands here, including a failure to build the file to
            // send; the connection is disconnected if it was opened and the input file closed.
            errorMessage = e.getMessage() + "\ncode: " + respondCode + ", msg: " + respondMessage;
            if (connection != null) connection.disconnect();
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (Exception ignored) {
            }
            return false;
        }
        return true;
    }

    protected void handleResult(Boolean result)
    {
        // The listener is called whether or not the upload worked, so it must tell success from
        // failure by the error message.
        progressDialog.dismiss();
        if(listener !=null)
            listener.onResult(this.getClass().getName(), errorMessage);
    }

    protected void updateProgress(Integer progress)
    {
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress);
        // Above 99 the message reads as finished instead of a percentage.
        String msg = (progress > 99) ? "zakończone" : "wysłane " + progress + "%";
        progressDialog.setMessage(msg);
    }
}
