/*
 * Static helpers that send HTTP requests through OkHttp: GET with a query string, form-encoded
 * POST, raw-file POST and multipart image upload. Each request gets a new client from
 * buildOKHttpClient, turns its header map into Headers with parseHeaders and, for GET and the
 * map-based POST, flattens its parameters with parseParams. The sync methods block until the
 * response arrives and pass it to the same HttpCallback, onResponse for a 2xx status and onFailure
 * otherwise. The async methods enqueue the call, so OkHttp runs the callback on its own worker
 * thread. Every method returns its Call.
 */
package com.telratra.medicalrecords.net;

import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.ImageCompress;
import com.telratra.medicalrecords.ui.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 网络请求工具
 */
public class HttpHelper {
    private static final String TAG = "HttpHelper";
    public static final String CODE_RESPONE_SUCCESS = "0";

    /**
     * Form content type shared by postSync, postAsync and the raw file body in postFile.
     */
    private static final MediaType MEDIATYPE
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * okhttp 同步 GET 请求
     *
     * @throws IOException
     */
    public static Call getSync(String url, Map<String, String> headParam, Map<String, String> param, HttpCallback httpCallback) throws IOException {
        // The url must be non-null, but a null header or parameter map is accepted because
        // parseHeaders and parseParams treat null as empty.
        LogManager.d(TAG, "get Sync: " + url);
        if (url == null) {
            throw new NullPointerException("url has null.");
        }
        OkHttpClient client = buildOKHttpClient();
        String params = parseParams(param); // 请求参数
        // A GET carries no body, so the params go in the query string as in getAsync.
        url = url + "?" + params;
        Request.Builder builder = new Request.Builder()
                .url(url)
                .headers(parseHeaders(headParam));
        // Same as calling get() on the builder: no body is attached.
        builder.method("GET", null);
        Request request = builder.build();
        Call call = client.newCall(request);
        // Blocks the calling thread. A network IOException is thrown to the caller, and the
        // callback is not called.
        Response respose = call.execute();
        LogManager.d(TAG, "get Sync: " + url + " respose : " + respose);
        // isSuccessful covers status 200 to 299. Any other status goes to onFailure with an
        // IOException whose message holds the url and the response.
        if (respose.isSuccessful()) {
            httpCallback.onResponse(respose);
        } else {
            httpCallback.onFailure(request, new IOException(url + "request exception " + respose));
        }
        // The call has already run, so cancelling it has no effect.
        return call;
    }

    /**
     * okhttp 异步 GET 请求
     */
    public static Call getAsync(String url, Map<String, String> headParam, Map<String, String> param, HttpCallback httpCallback) {
        LogManager.d(TAG, "get Async : " + url);
        if (url == null) {
            throw new NullPointerException("url has null.");
        }
        OkHttpClient client = buildOKHttpClient();
        String params = parseParams(param); // 请求参数
        url = url + "?" + params;
        LogManager.d(TAG, "url : " + url);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .headers(parseHeaders(headParam))
                .get();
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        // Returns at once. OkHttp later calls onResponse or onFailure on a background thread, so
        // UI work in the callback must be posted to the main thread, as ResponeUtil does.
        call.enqueue(httpCallback);
        return call;
    }

    /**
     * okhttp 同步 POST 请求
     *
     * @throws IOException
     */
    public static Call postSync(String url, Map<String, String> headParam, String code, JSONObject message, HttpCallback httpCallback) throws IOException {
        LogManager.d(TAG, "postSync : " + url);
        // All three arguments are required; headParam may be null.
        if (url == null || code == null || message == null) {
            throw new NullPointerException("message has null.");
        }
        OkHttpClient client = buildOKHttpClient();
        // Builds the form body by hand. For example, code "101" and message {"a":1} give
        // code=101&json={"a":1}, sent exactly as written.
        String sql = "code="+ code +"&json="+message.toString();
        LogManager.d(TAG, "postSync : " + url + " sql = " + sql);
        RequestBody body = RequestBody.create(MEDIATYPE, sql);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .headers(parseHeaders(headParam));
        builder.post(body);
        Request request = builder.build();
        Call call = client.newCall(request);
        // As in getSync, this blocks, and a network error is thrown instead of going to the
        // callback.
        Response respose = call.execute();
        if (respose.isSuccessful()) {
            httpCallback.onResponse(respose);
        } else {
            httpCallback.onFailure(request, new IOException(url + "request exception" + respose));
        }

        return call;
    }

    /**
     * okhttp 异步 POST 请求
     */
    public static Call postAsync(String url, Map<String, String> headParam, Map<String, String> message, HttpCallback httpCallback) {
        LogManager.d(TAG, "postSync : " + url);
        // The url and the parameter map are required; the header map may be null.
        if (url == null || message == null) {
            throw new NullPointerException("message has null.");
        }
        OkHttpClient client = buildOKHttpClient();
        // For example, {uid=7, ticket=t} becomes "uid=7&ticket=t". Pair order follows the map's
        // iteration order.
        String sql = parseParams(message);
        // Only the key set is logged, not the values.
        LogManager.d(TAG, "postSync : " + url + " keys = " + message.keySet());
        RequestBody body = RequestBody.create(MEDIATYPE, sql);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .headers(parseHeaders(headParam))
                .post(body);
        Request request = builder.build();
        LogManager.d(TAG, "postSync : " + url + " keys : " + message.keySet());
        Call call = client.newCall(request);
        call.enqueue(httpCallback);
        return call;
    }

    /**
     * okhttp 异步上传文件
     */
    public static Call postFile(String url, Map<String, String> heads, String ticket, File pic, HttpCallback httpCallback) {
        LogManager.d(TAG, "postFile : " + url);
        // The url, ticket and file must be non-null before the request is built.
        if (url == null || ticket == null || pic == null) {
            throw new NullPointerException("message has null.");
        }
        OkHttpClient client = buildOKHttpClient();
        // The body is the file's bytes as they are, labelled with the form content type, and it is
        // posted to url with the given headers.
        RequestBody body = RequestBody.create(MEDIATYPE, pic);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .headers(parseHeaders(heads))
                .post(body);
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(httpCallback);
        return call;
    }

    /**
     * okhttp 异步 multipart 上传图片
     */
    public static Call postMultipart(String url, Map<String, String> heads, File pic, HttpCallback httpCallback) throws IOException {
        LogManager.d(TAG, "postFile : " + url);
        // heads must also be non-null, because its entries are iterated below.
        if (url == null || pic == null) {
            throw new NullPointerException("message has null.");
        }
        Log.d(TAG, "postFile : " + url);
        // Content type given to the image part.
        MediaType imageType = MediaType.parse("image/*");
        OkHttpClient client = buildOKHttpClient();
        MultipartBuilder builder = new MultipartBuilder();
        builder.type(MultipartBuilder.FORM);
        // These map entries become text form fields in the multipart body, not HTTP headers.
        Set<Map.Entry<String, String>> set = heads.entrySet();
        for (Map.Entry<String, String> entry : set) {
            LogManager.d(TAG, " postMultipart " + entry.getKey() + " v : " + entry.getValue());
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        //当图片大于5M时，压缩图片
        int length = 5 * 1024 * 1024;
        // The limit is 5,242,880 bytes. A 6 MB photo is compressed, and options.destFile is
        // uploaded in its place, under that file's name.
        if (pic.length() > length) {
            ImageCompress compress = new ImageCompress();
            ImageCompress.CompressOptions options = compress.compress(MyApplication.getM_Context(), Uri.parse("file://" + pic.getAbsolutePath()), pic);
            pic = options.destFile;
        }
        RequestBody fileBody = RequestBody.create(imageType, pic);
        // The server receives the file in a form part named "image", with the file name as its
        // filename.
        builder.addFormDataPart("image", pic.getName(), fileBody);
        RequestBody body = builder.build();
        // No entries from heads are sent as HTTP headers on this request.
        Request.Builder requestBuilder = new Request.Builder()
                .header("Content-Type", "multipart/form-data")
                .url(url)
                .post(body);
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        call.enqueue(httpCallback);
        return call;
    }

    /**
     * 解析请求头
     */
    private static Headers parseHeaders(Map<String, String> params) {
        // A null map gives an empty Headers, so callers can pass null when they have no headers.
        Headers.Builder builder = new Headers.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * 解析请求参数
     */
    public static String parseParams(Map<String, String> params) {
        // Joins pairs as key=value with "&" between them. For example, {a=1, b=2} gives "a=1&b=2",
        // while null or an empty map gives "".
        List<String> tmpList = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                tmpList.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        for (int i = 0; i < tmpList.size(); i++) {
            sb.append(tmpList.get(i));
            if (i != tmpList.size() - 1) {
                sb.append("&");
            }
        }
        Log.d(TAG, "parseParams : " + tmpList.size() + " params");
        return sb.toString();
    }

    /**
     * 构建okhttpclient
     */
    private static OkHttpClient buildOKHttpClient() {
        // Timeouts are 15 s to connect, 20 s per read and 30 s per write. Each request gets its
        // own client.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
        return client;
    }

    /**
     * response callback
     */
    public static interface HttpCallback extends Callback {
        @Override
        void onFailure(Request request, IOException e);

        @Override
        void onResponse(Response response) throws IOException;
    }
}
