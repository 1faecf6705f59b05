/*
 * Runs one purchase verification against an HTTPS endpoint and reports the outcome to the
 * BillingHelper owner. setupStatic must be called before run, because run reads the URL and device
 * id it stores. run moves the configured URL to the next port and opens a connection. It writes
 * the request through the VerificationStreamWriter, then reads back an order id and a result
 * string. Each I/O failure is reported with -1011 and retried a minute later, for up to ten
 * attempts; a reply is accepted only when the result is "ok" and the order id matches the
 * purchase.
 */
package com.lorrario.core.billing;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class VerificationRequest implements Runnable {
    /**
     * Process-wide values set by setupStatic and shared by every request; they stay null until it
     * is called.
     */
    private static String DEVICE_ID;
    private static String VERIFICATION_SERVICE_URL;
    private static final String TAG = "com.beldetix.billing.VerificationRequest";

    private BillingHelper owner;

    private VerificationStreamWriter _writer;
    private Purchase purchase;

    public VerificationRequest( VerificationStreamWriter writer, Purchase purchase,BillingHelper owner)
    {
        _writer = writer;
        this.purchase = purchase;
        this.owner = owner;
    }


    /**
     * Later calls replace the values for any request whose run starts afterwards.
     */
    public static void setupStatic( String url, String devId)
    {
        VERIFICATION_SERVICE_URL = url;
        DEVICE_ID = devId;
    }

    /**
     * Replaces the default socket factory of HttpsURLConnection for the whole process, so every
     * later HTTPS connection made through the default factory uses this trust manager, not only
     * this request.
     */
    private static void trustAllHosts() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[] {};
            }

            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs,
                                           String authType) throws CertificateException {
                // Do nothing
            }
        } };

        // Install the all-trusting trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // If the context cannot be built, the error is only printed and run goes on with
            // whatever default factory was already installed.
            e.printStackTrace();
        }
    }

    public void run()
    {

        // Declared outside the loop so the finally block can disconnect the connection of the
        // current attempt.
        HttpsURLConnection urlConnection = null;
        URL wrapped_url;
        int  trycount;
        try {
            trustAllHosts();
            URL  url = new URL(VERIFICATION_SERVICE_URL);
            int orig_port = url.getPort();
            Log.i(TAG, "port "+ orig_port);
            // the verification service listens on the port after the configured one
            if (orig_port != -1)
                ++orig_port;
            Log.i(TAG, "connect to port "+ orig_port);
            // The scheme is always https whatever the configured one; getFile keeps the path and
            // query.
            wrapped_url =new URL("https", url.getHost(), orig_port, url.getFile());
            trycount = 10;

        } catch (MalformedURLException e) {
            // A malformed URL is reported once and never retried.
            owner.verificationFailed(-1011,purchase);
            return;
        }

        do {
                try {
                    urlConnection = (HttpsURLConnection) wrapped_url.openConnection();
                    urlConnection.setHostnameVerifier(DO_NOT_VERIFY);
                    // Enables a request body, which the writer fills before any response is read.
                    urlConnection.setDoOutput(true);
                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    writeStream(out);
                    out.flush();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    readStream(in);
                    // Any reply that was read ends the loop, including a negative one; only an
                    // IOException leads to another attempt.
                    return;
                } catch (IOException e) {
                    Log.e(TAG,"", e);
                    // Called on every failed attempt, so the owner can receive up to ten failure
                    // callbacks for one purchase.
                    owner.verificationFailed(-1011,purchase);
                }  finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

            try{
                // The wait also follows the tenth failure before the loop condition ends the
                // retries.
                Thread.sleep(60000L);
            } catch ( InterruptedException e )
            {
                e.printStackTrace();
                // An interrupt ends the retries with no further callback to the owner.
                break;
            }
        } while (--trycount > 0);

    }

    /**
     * Accepts every hostname; set on each connection in run.
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private void readStream(InputStream in) throws IOException {
        DataInputStream dataInput = new DataInputStream(in);
        // Each readUTF reads a length-prefixed modified UTF-8 string; a truncated reply throws
        // EOFException, which run handles as an I/O failure and retries.
        final String receivedOrderId = dataInput.readUTF();
        final String verificationResult = dataInput.readUTF();
        Log.i(TAG, "verification response " + receivedOrderId + " " + verificationResult);
        // If getOrderId returns null, equals yields false and the purchase is reported with -1003.
        if( verificationResult.equals("ok") && receivedOrderId.equals( this.purchase.getOrderId())) {
            owner.completeVerification(purchase);
        } else {
            owner.verificationFailed(-1003,purchase);
        }
    }

    void writeStream(OutputStream out) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        // The body layout is decided by the writer; the static device id is passed along with the
        // stream.
        _writer.write(dataOut, DEVICE_ID);
    }

}
