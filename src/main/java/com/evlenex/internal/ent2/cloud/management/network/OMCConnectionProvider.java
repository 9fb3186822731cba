package com.evlenex.internal.ent2.cloud.management.network;

import android.content.Context;
import android.util.Base64;

import com.evlenex.internal.ent2.cloud.management.bo.Credential;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OMCConnectionProvider {

    /**
     * Only the starting capacity of the StringBuilder in readStream; it grows past this when
     * needed.
     */
    private static final int READ_BUFFER_SIZE = 2048;
    /**
     * Milliseconds, used for both the connect and the read timeout, so each is one minute.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    // Shorter timeout used by prepareSimpleUrlConnection
    private static final int SHORT_CONNECTION_TIMEOUT = 20000;

    /**
     * Static, so they are built on first use and then shared by every instance.
     */
    private static SSLSocketFactory TRUSTED_FACTORY;
    private static HostnameVerifier TRUSTED_VERIFIER;

    /**
     * NO_WRAP keeps the Base64 text on one line, because a header value can't hold line breaks.
     */
    private String getBasicCredentialString(Credential credential) {
        return Base64.encodeToString(credential.getBasicToken(), Base64.NO_WRAP);
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator: "a\nb" comes back as
     * "ab". The stream must not be null, and it is closed here through the reader.
     */
    public String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder(READ_BUFFER_SIZE);
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(is)
        );
        String line;
        while((line = reader.readLine()) != null) {
            sb.append(line);
        }

        reader.close();
        return sb.toString();
    }

    /**
     * Returns a connection whose body, if any, is already written, so the caller only connects and
     * reads. The caller's headers are copied first, so the fixed headers put after them replace
     * any caller value with the same key.
     */
    public HttpURLConnection prepareOMCConnection(Context context, Credential credential, String webservice, String method, Map<String, String> requestHeaders, String json) throws IOException, JSONException {
        String basicToken = getBasicCredentialString(credential);
        Map<String, String> headers = new HashMap<>();
        headers.putAll(requestHeaders);
        headers.put("Authorization", "Basic " + basicToken);
        headers.put("Content-Type", "application/json");
        headers.put("X-OMC-SERVICE-TRACE", "OMCMobileClient");
        // Tenant and service name headers are only sent for credentials that are not external
        // compute, and a null or empty instance leaves out X-USER-SERVICE-NAME.
        if (!credential.isExternalCompute()) {
            headers.put("X-USER-IDENTITY-DOMAIN-NAME", credential.getTenant());
        	String userServiceName = credential.getInstance();
        	if (userServiceName != null && !userServiceName.equals("")) {
        		headers.put("X-USER-SERVICE-NAME", userServiceName);
        	}
        }
        // With an explicit port such as 8443 the Host header becomes "host:8443"; without one
        // getPort returns -1 and only the host name is sent.
        URL omcEndPoint = new URL(credential.getUrl());
        String omcHost = omcEndPoint.getHost();
        if (omcEndPoint.getPort() > -1) {
            omcHost += ":" + Integer.toString(omcEndPoint.getPort());
        }
        headers.put("Host", omcHost);
        String url;
        String data = json;
        String input = webservice.replaceFirst(Pattern.quote("http://omc/"), credential.getUrl());
        // The text after the first "?" is taken to begin with "?data=", whose six characters are
        // skipped before URL-decoding to JSON. For example "?data=%7B%22data%22%3A%22x%22%7D"
        // decodes to {"data":"x"}, so the body is "x" and the URL has no query unless "urlParams"
        // gives a new one.
        if (input.indexOf("?") != -1) {
            // The query string carries a JSON object with the body ("data") and optional "urlParams"
            String qString = input.substring(input.indexOf("?"));
            url = input.substring(0, input.indexOf("?"));
            qString = URLDecoder.decode(qString.substring("?data=".length()), "UTF-8");
            JSONObject j = new JSONObject(qString);
            // Throws JSONException when "data" is missing, and the cast fails when its value is
            // not a string.
            data = (String) j.get("data");

            if (j.has("urlParams")) {
                String urlParams = (String) j.get("urlParams");
                if (urlParams != null) {
                    url = url + "?" + urlParams;
                }
            }
        } else {
            url = input;
        }


        HttpURLConnection connection = setTrustedSSLFactory((HttpURLConnection)new URL(url).openConnection(), credential.isUserTrustedSite());
        // Caching is off so that each call reaches the server.
        connection.setUseCaches(false);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        connection.setConnectTimeout(CONNECTION_TIMEOUT);


        connection.setRequestMethod(method);
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
        // The body is written only when it is non-empty and the method is not GET. getOutputStream
        // starts the request, so every header and setDoOutput have to be set before it.
        if (data != null && !"".equals(data) && !"GET".equals(method)) {
        connection.setDoOutput(true);
        PrintWriter writer = new PrintWriter(
            new OutputStreamWriter(
                connection.getOutputStream(),
                Charset.forName("UTF-8")
            )
        );
            writer.println(data);
            writer.flush();
            writer.close();
            // Counts the UTF-8 byte length of the data, not the line separator that println adds.
            TrafficStatsUtil.incrementTransmittedBytes(context, data.getBytes(Charset.forName("UTF-8")).length);
        }

        return connection;
    }



    /**
     * Sets only the fixed headers and a 20-second timeout and writes nothing, so the caller opens
     * the connection and sends any body.
     */
    public HttpURLConnection prepareSimpleUrlConnection(String urlString, String method, boolean userTrustedSite) throws IOException, JSONException {
        
    	Map<String, String> headers = new HashMap<String, String>();        
        headers.put("Content-Type", "application/json");
        headers.put("X-USER-IDENTITY-DOMAIN-NAME", "test");


        HttpURLConnection connection = setTrustedSSLFactory((HttpURLConnection)new URL(urlString).openConnection(), userTrustedSite);
        connection.setUseCaches(false);
        connection.setReadTimeout(SHORT_CONNECTION_TIMEOUT);
        connection.setConnectTimeout(SHORT_CONNECTION_TIMEOUT);


        connection.setRequestMethod(method);
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
        return connection;
    }
    
    // For sites the user has marked as trusted, accept any certificate and host name
    private HttpURLConnection setTrustedSSLFactory(HttpURLConnection connection, boolean isUserTrustedSite) {
        // A trusted site must use an https URL, because the cast to HttpsURLConnection fails for
        // any other connection type.
        if (isUserTrustedSite) {
            HttpsURLConnection sconnection = (HttpsURLConnection) connection;
            sconnection.setSSLSocketFactory(getTrustedFactory());
            sconnection.setHostnameVerifier(getTrustedVerifier());
        }
        return connection;
    }
    private HostnameVerifier getTrustedVerifier() {
        if (TRUSTED_VERIFIER == null) {
            TRUSTED_VERIFIER = new HostnameVerifier() {
                @Override
				public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
        }
        return TRUSTED_VERIFIER;
    }

    private SSLSocketFactory getTrustedFactory() {
        if (TRUSTED_FACTORY == null) {
            final TrustManager tm[] = new TrustManager[] { new X509TrustManager() {
                @Override
				public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }

                @Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

            } };

            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, tm, new java.security.SecureRandom());

                TRUSTED_FACTORY = sc.getSocketFactory();
            } catch (GeneralSecurityException e) {
                IOException ioException = new IOException(
                        "Security exception configuring SSL context");
                ioException.initCause(e);
            }
        }
        return TRUSTED_FACTORY;
    }
    

    
}
