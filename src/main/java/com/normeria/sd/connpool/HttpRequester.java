/*
 * Sends a parameter map as a signed JSON POST and returns the response body. request can first add
 * common parameters through MyTools, then buildSignedBody turns the map into JSON and adds a "sig"
 * computed from the same map and a secret. The URL prefix picks an HttpURLConnection or
 * HttpsURLConnection post, and each post returns the body only for status 200 and throws
 * otherwise. The URL, the request body and the response are all logged.
 */
package com.normeria.sd.connpool;

import android.content.Context;
import android.text.TextUtils;

import com.normeria.sd.device.Logger;
import com.normeria.sd.device.MyTools;
import com.normeria.sd.parser.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {
    private Context context;

    public HttpRequester(Context context) {
        this.context = context;
    }

    /**
     * Signs params by sorting the keys, joining them with no separators, appending the secret and
     * hashing the result with MD5. Example: {b=2, a=1} with secret s hashes "a=1b=2s". Every value
     * must be a String, because of the cast. Returns null if MD5 is unavailable.
     */
    private String computeSignature(HashMap params, String secret) {
        String[] keys = (String[]) params.keySet().toArray(new String[0]);
        Arrays.sort(keys, new ParamKeyComparator(this));
        StringBuilder sb = new StringBuilder();

        for (String key : keys) {
            sb.append(key).append("=").append((String) params.get(key));
        }

        int paramsLength = sb.length();
        sb.append(secret);
        // Only the part before the secret is logged.
        Logger.logInfo("MyHttpClient", "before Sig is " + sb.substring(0, paramsLength), 1);

        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset, the same one the posts use for the body.
            digest.update(sb.toString().getBytes());
            return MyTools.bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.logError("MyHttpClient", "getSig error is " + e.toString(), 1);
            return null;
        }
    }

    /**
     * The signature covers the map only, never the sig key it adds.
     */
    private String buildSignedBody(HashMap params, String secret) throws JSONException {
        JSONObject json = ResponseParser.toJsonObject(params);
        json.put("sig", computeSignature(params, secret));
        return json.toString();
    }

    /**
     * Throws for a null or empty URL.
     */
    public String request(String url, HashMap params, String secret, boolean addCommonParams) throws Exception {
        if (TextUtils.isEmpty(url)) {
            throw new Exception("url is illegal");
        }

        // Common parameters are added before signing, so the signature covers them. Only one
        // branch of each conditional runs.
        if (addCommonParams) {
            return url.startsWith("https")
                    ? postSecure(url, buildSignedBody(MyTools.addCommonParams(this.context, params), secret))
                    : postPlain(url, buildSignedBody(MyTools.addCommonParams(this.context, params), secret));
        } else {
            return url.startsWith("https")
                    ? postSecure(url, buildSignedBody(params, secret))
                    : postPlain(url, buildSignedBody(params, secret));
        }
    }

    /**
     * Posts data over plain HTTP with a 50-second connect timeout and a 5-second read timeout.
     */
    private String postPlain(String url, String data) throws Exception {
        Logger.logInfo("MyHttpClient", "HTTP post url is " + url, 1);
        Logger.logInfo("MyHttpClient", "HTTP post data is " + data, 1);
        HttpURLConnection conn = null;
        OutputStream out = null;

        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(50000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        out = conn.getOutputStream();
        out.write(data.getBytes());
        // The body is written and the stream closed before getResponseCode sends the request and
        // waits for the reply.
        out.close();

        int code = conn.getResponseCode();
        // Only 200 counts as success; any other status, including other 2xx codes, throws with
        // that code.
        if (code == 200) {
            String result = readString(conn.getInputStream());
            Logger.logInfo("MyHttpClient", "HTTP responsed is " + result, 1);
            return result;
        } else {
            throw new Exception("responseCode is " + code);
        }
    }

    /**
     * Same as postPlain, except the cast requires the URL to open an HTTPS connection. request
     * sends only URLs that start with "https" here.
     */
    public String postSecure(String url, String data) throws Exception {
        Logger.logInfo("MyHttpClient", "HTTP post url is " + url, 1);
        Logger.logInfo("MyHttpClient", "HTTP post data is " + data, 1);
        HttpURLConnection conn = null;
        OutputStream out = null;

        conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(50000);
        conn.setUseCaches(false);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        out = conn.getOutputStream();
        out.write(data.getBytes());
        out.close();

        int code = conn.getResponseCode();
        if (code == 200) {
            String result = readString(conn.getInputStream());
            Logger.logInfo("MyHttpClient", "HTTP responsed is " + result, 1);
            return result;
        } else {
            throw new Exception("responseCode is " + code);
        }
    }

    /**
     * Decodes the whole stream with the platform default charset.
     */
    private String readString(InputStream is) throws IOException {
        return new String(readBytes(is));
    }

    /**
     * Reads in 1024-byte chunks until end of stream, then closes the stream.
     */
    private byte[] readBytes(InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }

        bos.close();
        is.close();
        return bos.toByteArray();
    }
}
