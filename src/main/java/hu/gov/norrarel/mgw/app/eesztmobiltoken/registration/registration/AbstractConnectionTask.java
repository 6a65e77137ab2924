/*
 * Runs one HTTP POST on the AsyncTask background thread and turns the reply into a result, leaving
 * subclasses to build the URL and choose the response transformer. doInBackground calls createUrl,
 * connects, decompresses and reads an HTTP 200 body into one string, then hands that string with
 * the same parameter to the transformer. Any failure returns null and records an ErrorType in the
 * shared error field, which a subclass reads after the task ends to tell success from failure.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class AbstractConnectionTask<P, V, R> extends AsyncTask<P, V, R> {

    private static final Logger LOGGER = Logger.getLogger(AbstractConnectionTask.class.getName());

    /**
     * Stays null on success and is set on every path that returns null, so subclasses branch on it
     * rather than on the result.
     */
    protected ErrorType error = null;
    /**
     * Millisecond pattern without a zone, formatted in the device's default time zone; subclasses
     * use it for timestamps in the request.
     */
    protected SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    @Override
    protected R doInBackground(P[] params) {
        // Exactly one parameter is accepted, so execute() with none or several fails here before
        // any connection is made.
        if (params.length != 1) {
            throw new IllegalArgumentException();
        }
        P param = params[0];
        HttpURLConnection con = null;
        try {
            URL url = createUrl(param);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("accept-encoding", "gzip, deflate");
            // The query string carries the token and user data, so only the address part is logged
            String urlS = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
            Log.i("urlS", urlS);
            con.connect();
            Log.i("urlE", urlS);
            Log.i("urlRC", String.valueOf(con.getResponseCode()));
            // Any status other than 200, including other 2xx codes, becomes CONNECTION_ERROR and
            // the body is not read.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Asking for an encoding by hand turns off transparent decompression, so a
                // compressed body is inflated here.
                InputStream in = con.getInputStream();
                if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                } else if ("deflate".equalsIgnoreCase(con.getContentEncoding())) {
                    in = new InflaterInputStream(in);
                }
                // Returning here still runs the finally block, so the connection is closed after
                // the body has been read.
                return createTransformer().getResultFromResponseString(getStringFromInputStream(in), param);
            }
            error = ErrorType.CONNECTION_ERROR;
        } catch (AbstractResponseTransformer.TransformerException e) {
            error = e.getErrorType();
            LOGGER.log(Level.SEVERE, "UNKNOWN_ERROR " + e);
        } catch (SSLPeerUnverifiedException e) {
            error = ErrorType.SSL_ERROR;
            LOGGER.log(Level.SEVERE, "SSL_ERROR " + e);
        } catch (RuntimeException | IOException e) {
            error = ErrorType.CONNECTION_ERROR;
            LOGGER.log(Level.SEVERE, "CONNECTION_ERROR " + e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * Lines are joined with no separator, so line breaks in the body are dropped; bytes are
     * decoded with the platform default charset.
     */
    private String getStringFromInputStream(InputStream is) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
        String line;
        while ((line = r.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Both declared exceptions are IOExceptions, so a bad URL or encoding reaches doInBackground
     * as CONNECTION_ERROR.
     */
    protected abstract URL createUrl(P param) throws MalformedURLException, UnsupportedEncodingException;

    /**
     * Called once per request, only after a 200 response has arrived.
     */
    protected abstract AbstractResponseTransformer<P, R> createTransformer();

}
