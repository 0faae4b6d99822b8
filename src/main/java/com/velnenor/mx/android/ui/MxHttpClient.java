/*
 * Sends synchronous requests to the back end through a SecureHttpClient whose user agent and
 * socket timeout are set once in the constructor. get and put send a bearer token to mUrl.
 * getToken posts a client-credentials grant with Basic auth to a given URL and pulls access_token
 * from the JSON reply. Every request appends a currentTime query parameter and passes its response
 * to handleResponse, which stores the status in mStatusCode and returns the body only for 200.
 * mStatusCode is overwritten by each response and keeps its old value when a request fails before
 * a response arrives. I/O, protocol, encoding and JSON errors are reported to MxGaUtil, mostly
 * logged, and rethrown as MxHttpClientException with only the message.
 */
package com.velnenor.mx.android.ui;

import android.util.Base64;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.util.MxClientHelper;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SecureHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Helper class to simplify interaction with MX BackEnd
 */
public class MxHttpClient {

    public static final int MX_HTTP_SUCCESS_CODE = HttpURLConnection.HTTP_OK;
    /**
     * The value is in milliseconds: 30000 means 30 seconds of socket read inactivity before a
     * timeout. It is not a connect timeout.
     */
    public static final int MX_HTTP_SOCK_TIMEOUT = 30000;
    public static final int MX_HTTP_INVALID_TOKEN = 401;
    private static final boolean DEBUG = false;
    private static final String CLIENT_PASS = "YOUR_CLIENT_PASS";
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    protected String mUrl;
    /**
     * mStatusCode is 0 until the first response arrives, so isSuccess() is false before any
     * request.
     */
    protected int mStatusCode;
    protected HttpClient mHttpClient;

    public MxHttpClient(String url) {
        mUrl = url;

        mHttpClient = new SecureHttpClient();

        // Parameters set on the client apply to every request this instance sends.
        HttpProtocolParams.setUserAgent(mHttpClient.getParams(), CCApplication.getUserAgent());
        HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), MX_HTTP_SOCK_TIMEOUT);
    }

    public void setConnectionTimeout(int timeout) {
        // Replaces the 30-second socket read timeout (in milliseconds) through setSoTimeout. The
        // connect timeout is not touched.
        HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), timeout);
    }

    public static String getClientKey() {
        return CLIENT_KEY;
    }

    public static String getClientPass() {
        return CLIENT_PASS;
    }

    /**
     * Retrieve information from MX BackEnd .
     * 
     * @return the HttpRespone as a string.
     * @throws MxHttpClientException
     */
    public String get(String token) throws MxHttpClientException {

        Date d = new Date();
        String parameter = "";

        // currentTime is joined with '&' when the URL already has a query. For example, "/p?a=1"
        // becomes "/p?a=1&currentTime=<millis>" and "/p" becomes "/p?currentTime=<millis>".
        if (mUrl.contains("?")) {
            // Date.getTime() gives epoch milliseconds, so each request URL differs from the
            // previous one.
            parameter = "&currentTime=" + d.getTime();
        } else {
            parameter = "?currentTime=" + d.getTime();
        }

        // signatureHash always follows with '&', because currentTime has already started or
        // extended the query. It is left out when the hash is null.
        if (CCApplication.getSignatureHash() != null) {
            parameter += "&signatureHash=" + CCApplication.getSignatureHash();
        }

        // The HttpGet is built outside the try block. An IllegalArgumentException from a malformed
        // URI therefore reaches the caller unwrapped, unlike in put.
        HttpGet httpGet = new HttpGet(mUrl + parameter);
        // A null token produces the header value "Bearer null".
        httpGet.addHeader("Authorization", "Bearer " + token);

        try {
            HttpResponse response = mHttpClient.execute(httpGet);
            return handleResponse(response);
        } catch (ClientProtocolException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("ClientProtocolException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (IOException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("IOException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (IllegalStateException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("IllegalStateException " + e);
            throw new MxHttpClientException(e.getMessage());
        }
    }

    /**
     * Send information to MX BackEnd .
     * 
     * @return the HttpRespone as a string.
     * @throws MxHttpClientException
     */
    public String put(String data, String token) throws MxHttpClientException {

        Date d = new Date();
        String parameter = "";

        // Unlike get, put adds no signatureHash parameter.
        if (mUrl.contains("?")) {
            parameter = "&currentTime=" + d.getTime();
        } else {
            parameter = "?currentTime=" + d.getTime();
        }

        try {
            HttpPut httpPut = new HttpPut(mUrl + parameter);
            httpPut.addHeader("Content-Type", "application/json");
            httpPut.addHeader("Accept", "application/json");
            httpPut.addHeader("Authorization", "Bearer " + token);

            // StringEntity(String) encodes with ISO-8859-1 by default and sets its own text/plain
            // content type. The headers above also carry application/json.
            httpPut.setEntity(new StringEntity(data));
            HttpResponse response = mHttpClient.execute(httpPut);
            return handleResponse(response);
        } catch (UnsupportedEncodingException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("UnsupportedEncodingException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (ClientProtocolException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("ClientProtocolException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (IOException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("IOException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (IllegalArgumentException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            throw new MxHttpClientException(e.getMessage());
        }
    }

    /**
     * Returns true if the HTTP request was successful, false otherwise.
     * 
     * @return true if the HTTP request was successful.
     */
    public boolean isSuccess() {
        // Only exactly 200 counts as success. A 201 or 204, for example, returns false.
        return mStatusCode == MX_HTTP_SUCCESS_CODE;
    }

    /**
     * Returns a http status code to the caller.
     * 
     * @return the status code.
     */
    public int getStatus() {
        return mStatusCode;
    }

    protected String handleResponse(HttpResponse response) throws IllegalStateException,
            IOException {
        // The status is stored before the body is read, so getStatus() reflects this response even
        // if reading the body throws.
        mStatusCode = response.getStatusLine().getStatusCode();
        String content = null;
        switch (mStatusCode) {
            case MX_HTTP_SUCCESS_CODE: {
                HttpEntity responseEntity = response.getEntity();
                // A 200 response with no entity also returns null. Callers must check isSuccess()
                // to tell that apart from a failure.
                if (responseEntity != null) {
                    content = inputStreamToString(responseEntity.getContent()).toString();
                }
                break;
            }
            default: {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    // For non-200 responses the body is drained and discarded, which lets the
                    // client release the connection. The method returns null.
                    responseEntity.consumeContent();
                }
                break;
            }
        }
        return content;
    }

    private StringBuilder inputStreamToString(InputStream inputStream) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        // readLine strips line terminators and lines are joined without them, so "a\nb" becomes
        // "ab". The reader uses the platform default charset.
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        return total;
    }

    /**
     * Requests an access token using client credentials.
     * 
     * @param url
     * @return the access token, or null if none was returned
     * @throws MxHttpClientException
     */
    public String getToken(String url) throws MxHttpClientException {
        // getToken targets its url argument, not mUrl, but still overwrites mStatusCode through
        // handleResponse.
        Date d = new Date();
        String parameter = "";

        if (url.contains("?")) {
            parameter = "&currentTime=" + d.getTime();
        } else {
            parameter = "?currentTime=" + d.getTime();
        }

        HttpPost httpPost = new HttpPost(url + parameter);
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // getBytes() uses the platform default charset to turn the key into bytes before encoding.
        String authKey = MxClientHelper.getClientauthKey();
        // Basic credentials take the standard Base64 alphabet. NO_WRAP keeps the header value on
        // one line.
        String base64encodedAuthKey = new String(Base64.encode(authKey.getBytes(),
                Base64.NO_WRAP));
        httpPost.addHeader("Authorization", "Basic " + base64encodedAuthKey);
        httpPost.addHeader("Cache-Control", "no-cache");

        String access_token = null;
        try {
            // The body is the form-encoded grant that matches the Content-Type header set above.
            httpPost.setEntity(new StringEntity("grant_type=client_credentials"));
            HttpResponse response = mHttpClient.execute(httpPost);
            String resp = handleResponse(response);
            // null is returned for a non-200 status and also for a 200 reply with no access_token
            // field. getStatus() tells these apart. A body that is not a JSON object raises
            // JSONException, which is wrapped below.
            if (resp != null) {
                JSONObject jo = new JSONObject(resp);
                if (jo.has("access_token")) {
                    access_token = jo.getString("access_token");
                }
            }
            return access_token;
        } catch (UnsupportedEncodingException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("UnsupportedEncodingException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (ClientProtocolException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("ClientProtocolException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (IOException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("IOException " + e);
            throw new MxHttpClientException(e.getMessage());
        } catch (JSONException e) {
            MxGaUtil.sendException(CCApplication.getApplication(), e);
            MxLog.e("JSONException " + e);
            throw new MxHttpClientException(e.getMessage());
        }
    }
}
