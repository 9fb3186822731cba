package com.evlenex.internal.ent2.cloud.management.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evlenex.internal.ent2.cloud.management.bo.Credential;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

@SuppressLint("NewApi")
public class OMCSystemWebViewClient extends SystemWebViewClient {
    private static String TAG = "OMCSystemWebViewClient";

    /**
     * One provider per client, reused for every intercepted request.
     */
    private OMCConnectionProvider connectionProvider = new OMCConnectionProvider();
    private AssetManager assetManager;
    private Context context;

    public OMCSystemWebViewClient(Context context, SystemWebViewEngine parentEngine, AssetManager assetManager) {
        super(parentEngine);
        this.assetManager = assetManager;
        this.context = context;
    }

    // Requests to http://omc/ are proxied to the active account's OMC endpoint
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final Uri originalURL = request.getUrl();
        String uri = originalURL.toString();

        Log.d(TAG, "Target URL: " + uri);
        // The three CORS headers are put first, and upstream headers are only added for keys not
        // yet present, so these values are never overwritten.
        if (uri.startsWith("http://omc/")) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Access-Control-Allow-Methods", "POST, GET, PUT, DELETE, OPTIONS");
            headers.put("Access-Control-Allow-Headers", "accept, origin, content-type, x-user-identity-domain-name, accept-language");

        	// Preflight requests never reach the server; the reply carries the CORS headers and an
        	// empty body.
        	if (request.getMethod().equalsIgnoreCase("OPTIONS")) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(Charset.forName("UTF-8").encode("").array());
                return new WebResourceResponse("application/json", "UTF-8", 200, "OK", headers, inputStream);
        	} else {

	            HttpURLConnection connection = null;
	            // The credential comes from the process-wide SessionCredentials; when none is set,
	            // no upstream call is made and the page gets a 500 with an empty body.
	            Credential activeUser = SessionCredentials.getInstance().get();
	            String responseString = "";
	            // Starts at 500 so that both the missing credential path and the exception path
	            // report 500.
	            int responseCode = 500;
	            String responseMessage;
	            if (activeUser != null) {
	                try {
	                    // The body argument is null, because WebResourceRequest gives no request
	                    // body; a body can only reach the server through the "?data=" query. The
	                    // page's own request headers are passed on, with the provider's fixed
	                    // headers taking precedence.
	                    connection = connectionProvider.prepareOMCConnection(context.getApplicationContext(),
	                            activeUser, uri, request.getMethod(), request.getRequestHeaders(), null);
	                    connection.connect();
	                    responseCode = connection.getResponseCode();
	                    responseMessage = connection.getResponseMessage();
	
	                    for (String key : connection.getHeaderFields().keySet()) {
	                        if (!headers.containsKey(key)) {
	                            headers.put(key, connection.getHeaderField(key));
	                        }
	                    }
	
	                    InputStream is;
	                    // Below 400 the normal stream is read, and from 400 up the error stream,
	                    // so error bodies still reach the page.
	                    if (responseCode < 400) {
	                        is = connection.getInputStream();
	                    } else {
	                        is = connection.getErrorStream();
	                    }
	
	                    responseString = connectionProvider.readStream(is);
	                    if (is != null){
	                        is.close();
	                    }
	                } catch (Exception e) {
	                    // Any failure, such as a timeout or a malformed query, becomes a 500
	                    // "PROXY ERROR" that keeps any body already read.
	                    responseMessage = "PROXY ERROR";
	                    e.printStackTrace();
	                    responseCode = 500;
	                } finally {
	                    // Runs on both success and failure, so the connection is always released.
	                    if (connection != null) {
	                        connection.disconnect();
	                    }
	                }
	            } else {
	                responseMessage = "User credential is null";
	            }
	            // The reply is always labelled application/json in UTF-8, whatever content type
	            // the server sent, and the byte count is taken from this re-encoded body.
	            byte[] responseBytes = responseString.getBytes(Charset.forName("UTF-8"));
	            ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBytes);
	            TrafficStatsUtil.incrementReceivedBytes(context.getApplicationContext(), responseBytes.length);
	            return new WebResourceResponse("application/json", "UTF-8", responseCode, responseMessage, headers, inputStream);
        	}
        }
        // Requests to any other address get Cordova's default handling.
        return super.shouldInterceptRequest(view, request);
    }


    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d("DEBUG", "onLoadResource" + url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("DEBUG", "On page finished " + url);
        super.onPageFinished(view, url);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("DEBUG", "should override url loading " + url);
        return super.shouldOverrideUrlLoading(view, url);
    }


}
