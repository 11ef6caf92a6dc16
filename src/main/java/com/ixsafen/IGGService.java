/*
 * Sends HTTP GET and form-encoded POST requests, each on a new background thread, and reports the
 * outcome through a listener callback on that same thread. getRequest merges extra parameters into
 * the URL's query, and postRequest sends them as a UTF-8 form body. Each builds its own
 * DefaultHttpClient and shuts its connection manager down when the request ends. CGIRequest is
 * built on postRequest: it checks the status code, strips a 32-character trailer from the body,
 * parses the rest as JSON and maps errCode and parse failures onto IGGError kinds. Callers must
 * not assume the callback runs on the UI thread.
 */
package com.ixsafen;

import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class IGGService {

    /**
     * Receives the raw outcome of getRequest or postRequest. The status code is passed through
     * unchecked, so a non-200 response still arrives with NoneError and its body.
     */
    protected interface GeneralRequestListener {
        void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString);

        /*
         * @param error
         *            When an exception occured, this parameter describes it. Else, this
         *            parameter is IGGError.NoneError()
         * @param responseString
         *            The response content, or null when an exception occured
         * @param statusCode
         *            The status code of the HTTP response, or 0 when an exception occured
         */
    }

    /**
     * Returns at once while the request runs on a new thread. With null parameters the URL is
     * requested unchanged. Otherwise the URL's own query pairs come first and the map's entries
     * follow in HashMap iteration order, which is unspecified. Example: "...?a=1" with {b:2}
     * becomes "...?a=1&b=2".
     */
    protected void getRequest(final String URL, final HashMap<String, String> parameters, final GeneralRequestListener listener) {

        new Thread(new Runnable() {
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(HttpProtocolParams.HTTP_CONTENT_CHARSET, "UTF-8");
                httpClient.getParams().setParameter("Content-Encoding", "UTF-8");
                httpClient.getParams().setParameter("; charset=", "UTF-8");
                httpClient.getParams().setParameter("US-ASCII", "UTF-8");

                // Read and connect timeouts are both 30 seconds (30 * 1000 ms). A timeout surfaces
                // as an exception, so it is reported as a systemError with status 0.
                httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30 * 1000);
                httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30 * 1000);

                String actualURL = URL;

                try {
                    if (parameters != null) {
                        List<NameValuePair> params = new ArrayList<> ();

                        // The original query pairs are parsed and kept because createURI below
                        // replaces the whole query with the formatted list.
                        List<NameValuePair> inParams = URLEncodedUtils.parse(new URI(URL), "UTF-8");

                        for (NameValuePair pair : inParams) {
                            params.add(pair);
                        }

                        for (String key : parameters.keySet()) {
                            params.add(new BasicNameValuePair(key, parameters.get(key)));
                        }

                        URI URIObject = new URI(URL);
                        // Rebuilds the URL from its scheme, host, port, path and fragment, with
                        // the merged UTF-8 encoded query. A malformed URL throws
                        // URISyntaxException and ends in the catch.
                        actualURL = URIUtils.createURI(URIObject.getScheme(), URIObject.getHost(),
                                URIObject.getPort(), URIObject.getPath(), URLEncodedUtils.format(params, "UTF-8"),
                                URIObject.getFragment()).toString();
                    }

                    HttpGet httpGet = new HttpGet(actualURL);
                    Log.i(TAG, "Start requesting: " + httpGet.getURI());

                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    Integer statusCode = httpResponse.getStatusLine().getStatusCode();
                    String rawResponse = FileHelper.readStream(httpEntity.getContent());
                    // The listener is called inside the try, before the finally block shuts the
                    // connection manager down.
                    listener.onGeneralRequestFinished(IGGError.NoneError(), statusCode, rawResponse);
                } catch (Exception e) {
                    Log.w(TAG, "Exception occured: " + e.getMessage());
                    e.printStackTrace();
                    // Any exception from URI parsing, execution or reading the body yields
                    // systemError with status 0 and a null body.
                    listener.onGeneralRequestFinished(IGGError.systemError(e), 0, null);
                } finally {
                    // Each call owns its client, so this releases only that request's connections.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Uses the same threading and timeouts as getRequest, but parameters go into a UTF-8
     * form-encoded body and the URL's query is left untouched. With null parameters the POST is
     * sent without a body.
     */
    protected void postRequest(final String URL, final HashMap<String, String> parameters, final GeneralRequestListener listener) {
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(HttpProtocolParams.HTTP_CONTENT_CHARSET, "UTF-8");
                httpClient.getParams().setParameter("Content-Encoding", "UTF-8");
                httpClient.getParams().setParameter("; charset=", "UTF-8");
                httpClient.getParams().setParameter("US-ASCII", "UTF-8");
                httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30 * 1000);
                httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30 * 1000);

                Integer statusCode;
                String rawResponse;
                try {
                    HttpPost httpPost = new HttpPost(URL);
                    if (parameters != null) {
                        List<NameValuePair> params = new ArrayList<> ();
                        for (String key : parameters.keySet()) {
                            params.add(new BasicNameValuePair(key, parameters.get(key)));
                        }

                        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    }
                    Log.i(TAG, "Start requesting: " + httpPost.getRequestLine().getUri());
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    statusCode = httpResponse.getStatusLine().getStatusCode();

                    rawResponse = FileHelper.readStream(httpEntity.getContent());
                } catch (Exception e) {
                    Log.w(TAG, "Exception occured: " + e.getMessage());
                    listener.onGeneralRequestFinished(IGGError.systemError(e), 0, null);
                    // Returning here keeps the success callback below from also firing after a
                    // failure.
                    return;
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                // Unlike in getRequest, this success callback runs after finally has shut the
                // client down, so the body must already be fully read into rawResponse.
                listener.onGeneralRequestFinished(IGGError.NoneError(), statusCode, rawResponse);
            }
        }).start();
    }

    /**
     * responseString is the full raw body, including its 32-character trailer. It is null when the
     * transport failed.
     */
    protected interface CGIRequestListener {
        void onCGIRequestFinished(IGGError error, JSONObject result, String responseString);

        /*
         * @param error
         *            Describes the failure, or IGGError.NoneError() when the request succeeded
         * @param result
         *            If CGI response is right, method will try to parse it as JSONObject. If
         *            parsing succeeded, this parameter will be the "0" entry of its "result"
         *            object. Else, this parameter is null.
         * @param responseString
         *            The response content
         */
    }

    /**
     * Outcomes are classified in order. A transport error is passed on unchanged. A non-200
     * status, a null body or a body under 32 characters gives remoteError. A JSON parse failure or
     * missing key gives businessError. An errCode other than the string "0" gives remoteError.
     */
    protected void CGIRequest(final String URL, final HashMap<String, String> parameters, final CGIRequestListener listener) {
        postRequest(URL, parameters,
                new GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(IGGError error, Integer statusCode,
                                                         String responseString) {

                        if (error.isOccurred()) {
                            listener.onCGIRequestFinished(error, null, responseString);
                        } else if (statusCode != HttpStatus.SC_OK) {
                            Log.w(TAG, "The response status code is " + statusCode
                                    + "but not HttpStatus.SC_OK");
                            listener.onCGIRequestFinished(IGGError.remoteError(null),
                                    null, responseString);
                        } else {
                            if (responseString == null) {
                                Log.w(TAG, "Can not read response content");
                                listener.onCGIRequestFinished(IGGError.remoteError(null),
                                        null, responseString);
                            } else if (responseString.length() < 32) {
                                Log.w(TAG,
                                        "The length of response content is invalid. Actual length is: "
                                                + responseString.length());
                                listener.onCGIRequestFinished(IGGError.remoteError(null),
                                        null, responseString);
                            } else {
                                // The last 32 characters are not part of the JSON body

                                String result = responseString
                                        .substring(0, responseString.length() - 32);
                                // Example: a 40-character response is parsed from its first 8
                                // characters only, and the trailer is not checked here.
                                try {
                                    JSONObject JSON = new JSONObject(result);
                                    // getString throws JSONException when errCode is absent, so
                                    // that case ends in businessError rather than remoteError.
                                    String errCode = JSON.getString("errCode");
                                    if (!errCode.equals("0")) {
                                        Log.w(TAG,
                                                "API error occured with code: " + errCode);
                                        listener.onCGIRequestFinished(
                                                IGGError.remoteError(null), null, responseString);
                                    } else {
                                        // result must hold an object under key "0". If either is
                                        // missing, getJSONObject throws and the catch reports
                                        // businessError.
                                        listener.onCGIRequestFinished(
                                                IGGError.NoneError(), JSON.getJSONObject("result")
                                                        .getJSONObject("0"), responseString);
                                    }
                                } catch (JSONException e) {
                                    listener.onCGIRequestFinished(
                                            IGGError.businessError(null), null, responseString);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Used as the log tag for every message these request methods write.
     */
    protected static String TAG = "Unity";
}
