/*
 * Performs one HTTP GET or form POST with Apache HttpClient and returns the whole body of a 200
 * response as bytes, a stream, a string or a bitmap. Every variant goes through getHttpByteArray,
 * which reads charsets, timeouts and an optional proxy from a Properties object, using
 * getProperties when none is given, and appends encoded query parameters through getUri. Each call
 * builds its own client and connection manager and shuts them down before returning. A status
 * other than 200 is raised as FileNotFoundException, so callers catching IOException see both
 * network failures and server refusals.
 */
package com.torvator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP通信を行う抽象クラス
 *
 */
public abstract class HttpGetContent {

    // --------------------------------------------------------------------------
    // 定数定義
    // --------------------------------------------------------------------------
    /** TAG情報 */
    public static final String TAG = "HttpGetContent";

    /**
     * GETコンテントの文字コード。プロパティから取得されない場合に使用されます。
     */
    public static final String HTTP_GET_CHARSET = "UTF-8";
    /**
     * POSTコンテントの文字コード。プロパティから取得されない場合に使用されます。
     */
    public static final String HTTP_POST_CHARSET = "UTF-8";

    /**
     * コンテントの文字コード。プロパティから取得されない場合に使用されます。
     */
    public static final String HTTP_CONTENT_CHARSET = "UTF-8";
    /**
     * 接続タイムアウト。プロパティから取得されない場合に使用されます。(ms)
     */
    public static final String HTTP_CONNECTION_TIMEOUT = "5000";
    /**
     * 接続後のタイムアウト。プロパティから取得されない場合に使用されます。(ms)
     */
    public static final String HTTP_SOCKET_TIMEOUT = "3000";

    // --------------------------------------------------------------------------
    // HTTP通信アクセサブル
    // --------------------------------------------------------------------------
    /**
     * Http通信処理で利用される既定値をプロパティで取得します。
     * システムのプロキシ情報等などもプロパティ経由で取得します。
     * @return プロパティ
     */
    public static Properties getProperties() {
        // These keys are the ones getHttpByteArray looks up; any of them missing from
        // caller-supplied properties falls back to the matching constant there.
        final Properties result = new Properties();
        result.setProperty("get.charset", HTTP_GET_CHARSET);
        result.setProperty("post.charset", HTTP_POST_CHARSET);
        result.setProperty("content.charset", HTTP_CONTENT_CHARSET);
        result.setProperty("http.connection.timeout", HTTP_CONNECTION_TIMEOUT);
        result.setProperty("http.socket.timeout", HTTP_SOCKET_TIMEOUT);

        // システム情報
        String systemKey;
        // The JVM proxy settings are copied only when non-empty, and getHttpByteArray uses a proxy
        // only when both host and port end up present.
        systemKey = System.getProperty("http.proxyHost");
        if (systemKey != null && !systemKey.equals("")) {
            result.put("http.proxy.host", systemKey);
        }
        systemKey = System.getProperty("http.proxyPort");
        if (systemKey != null && !systemKey.equals("")) {
            result.put("http.proxy.port", systemKey);
        }
        return result;
    }

    /**
     * コンテントへのURIを取得します。
     * @param contentUri コンテントアドレス。
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param charset 付加されるパラメータ毎の文字コード。
     * @return urlエンコード済みのURI。
     */
    public static String getUri(String contentUri, List<NameValuePair> params, String charset) {
        String uri = contentUri;
        // Null or empty params return contentUri unchanged.
        if (params != null && params.size() >= 1) {
            // A null charset falls back to UTF-8; names and values are form-encoded, so a space
            // becomes "+".
            String paramsString = URLEncodedUtils.format(params, charset == null ? HttpGetContent.HTTP_GET_CHARSET : charset);
            if (contentUri.contains("?")) {
                uri = String.format("%s&%s", contentUri, paramsString);
            } else {
                uri = String.format("%s?%s", contentUri, paramsString);
            }
        }
        return uri;
    }

    /**
     * Httpゲットコンテントを取得。byte配列での取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * 　　urlエンコードは内部で実施されます。
     * @return byte[] コンテント。
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static byte[] getHttpByteArray(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams) throws IOException {
        // Null properties means getProperties defaults, including any JVM proxy.
        return getHttpByteArray(contentUri, params, postParams, null);
    }

    /**
     * Httpゲットコンテントを取得。byte配列での取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * 　　urlエンコードは内部で実施されます。
     * @param properties Http通信時のプロパティ。null指定の場合既定値を利用。
     * 　システムプロパティのプロキシ情報等が取得されます。
     * @return byte[] コンテント。
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static byte[] getHttpByteArray(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams, Properties properties) throws IOException {
        InputStream is = null;
        ByteArrayOutputStream bs = null;
        DefaultHttpClient hc = null;
        byte[] result = null;
        // Defaults parsed from the constant strings, used only when the properties lack these
        // keys.
        Integer connectionTimeout = Integer.parseInt(HTTP_CONNECTION_TIMEOUT);
        Integer soTimeout = Integer.parseInt(HTTP_SOCKET_TIMEOUT);
        String contentCharset = HTTP_CONTENT_CHARSET;

        // Params
        final HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        // プロパティがNULLの場合
        if (properties == null) {
            // Only a null argument picks up the JVM proxy; a caller's own Properties gets a proxy
            // only if it carries http.proxy.host and http.proxy.port itself.
            properties = HttpGetContent.getProperties();
        }
        // コンテント指定文字列
        HttpProtocolParams.setContentCharset(httpParams, (properties.getProperty("content.charset") != null ? properties.getProperty("content.charset") : contentCharset));

        // 接続タイムアウトの指定
        connectionTimeout = properties.getProperty("http.connection.timeout") != null 
                ? Integer.parseInt(properties.getProperty("http.connection.timeout")) 
                : connectionTimeout;
        // ソケットタイムアウトの指定
        soTimeout = properties.getProperty("http.socket.timeout") != null 
                ? Integer.parseInt(properties.getProperty("http.socket.timeout")) 
                : soTimeout;
        // GET文字列
        String charsetGet = properties.getProperty("get.charset") != null ? properties.getProperty("get.charset") : HTTP_GET_CHARSET;
        // POST文字列
        String charsetPost = properties.getProperty("post.charset") != null ? properties.getProperty("post.charset") : HTTP_POST_CHARSET;

        // proxy設定
        if (properties.getProperty("http.proxy.host") != null && properties.getProperty("http.proxy.port") != null) {
            // The port string goes through Integer.valueOf, so a non-numeric port also throws
            // NumberFormatException before any request.
            HttpHost proxy = new HttpHost(properties.getProperty("http.proxy.host"), Integer.valueOf(properties.getProperty("http.proxy.port")));
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        // Request
        String pUri = HttpGetContent.getUri(contentUri, params, charsetGet);
        Log.d(TAG, String.format("URL:%s", pUri));

        // With the defaults the connect attempt may take up to 5000 ms and each wait for data on
        // the socket up to 3000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

        HttpUriRequest req = null;
        // Any non-null postParams, even an empty list, makes the request a POST; only null gives a
        // GET.
        if (postParams != null) {
            HttpPost post = new HttpPost(pUri);
            // An unknown post charset throws UnsupportedEncodingException, an IOException raised
            // before the try block, so it is not logged below.
            post.setEntity(new UrlEncodedFormEntity(postParams, charsetPost));
            req = post;
        } else {
            req = new HttpGet(pUri);
        }

        // Plain sockets on port 80 for http and the default SSL socket factory on port 443 for
        // https.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        try {
            // A fresh client and connection manager per call, released by the shutdown in finally.
            hc =new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);

            HttpResponse httpResponse = hc.execute(req);
            StatusLine statusLine = httpResponse.getStatusLine();
            // Only exactly 200 counts as success; another 2xx such as 204 is also thrown as
            // FileNotFoundException.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                is = httpResponse.getEntity().getContent();

                bs = new ByteArrayOutputStream();
                // Reads 1024-byte chunks until read returns -1, so the whole body is held in
                // memory before it is returned.
                byte[] buff = new byte[1024];
                int len = -1;
                while ((len = is.read(buff)) != -1) {
                    bs.write(buff, 0, len);
                }
                result = bs.toByteArray();
            } else {
                // The message puts the status and URI, plus the post parameters for a POST, on
                // separate lines.
                String errMessage = String.format("ファイルの取得に失敗しました。HTTPステータス:%d%sURI:%s", statusLine.getStatusCode(), System.getProperty("line.separator"), pUri);
                if (postParams != null) {
                    errMessage = String.format("%s%sPOST:%s", errMessage, System.getProperty("line.separator"), postParams.toString());
                }
                throw new FileNotFoundException(errMessage);
            }
        } catch (IOException e) {
            // Logged and rethrown unchanged, so a FileNotFoundException from a bad status also
            // reaches the caller as itself.
            Log.e(TAG, String.format("%s:%s", e.getClass().getName(), e.getMessage()));
            throw e;
        } finally {
            // Failures while closing are only logged, so they neither replace the result nor hide
            // an exception already in flight.
            try {
                if (is != null) {
                    is.close();
                }
                if (bs != null) {
                    bs.close();
                }
                if (hc != null) {
                    //関連リソースの開放です。
                    hc.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("%s:%s", e.getClass().getName(), e.getMessage()));
            }
        }
        // Reached only after a 200 response, so the body bytes are set here.
        return result;
    }

    /**
     * Httpゲットコンテントを取得。InputStreamでの取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * 　　urlエンコードは内部で実施されます。
     * @return InputStream コンテント
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static InputStream getHttpInputStream(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams) throws IOException {
        // Null properties means the defaults from getProperties apply.
        return getHttpInputStream(contentUri, params, postParams, null);
    }

    /**
     * Httpゲットコンテントを取得。InputStreamでの取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * 　　urlエンコードは内部で実施されます。
     * @param properties Http通信時のプロパティ。null指定の場合既定値を利用。
     * 　システムプロパティのプロキシ情報等が取得されます。
     * @return InputStream コンテント
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static InputStream getHttpInputStream(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams, Properties properties) throws IOException {
        // The body is fully read before the stream is built, so the returned stream holds no
        // network connection and needs no HTTP cleanup.
        return new ByteArrayInputStream(HttpGetContent.getHttpByteArray(contentUri, params, postParams, properties));
    }

    /**
     * Httpゲットコンテントを取得。文字列での取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * 　　urlエンコードは内部で実施されます。
     * @return String コンテント。戻り値の文字列はプロパティのcontent.charsetを使用
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static String getHttpString(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams) throws IOException {
        // Null properties means the defaults apply, and the body is then decoded as UTF-8.
        return HttpGetContent.getHttpString(contentUri, params, postParams, null);
    }

    /**
     * Httpゲットコンテントを取得。文字列での取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * 　　urlエンコードは内部で実施されます。
     * @param properties Http通信時のプロパティ。null指定の場合既定値を利用。
     * 　システムプロパティのプロキシ情報等が取得されます。
     * @return String コンテント。戻り値の文字列はプロパティのcontent.charsetを使用
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static String getHttpString(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams, Properties properties) throws IOException {
        // 実処理
        byte[] result = HttpGetContent.getHttpByteArray(contentUri, params, postParams, properties);
        // 戻り値変換処理
        String retValue = null;
        // Decodes with the caller's content.charset when set, otherwise UTF-8, which matches the
        // default getProperties gives; an unknown charset name throws
        // UnsupportedEncodingException.
        retValue = properties != null && properties.getProperty("content.charset") != null ? 
                new String(result, properties.getProperty("content.charset")) : 
                    new String(result, HTTP_CONTENT_CHARSET);
        return retValue;
    }

    /**
     * Httpゲットコンテントを取得。Bitmap取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * @return Bitmap 画像
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static Bitmap getHttpBitmap(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams) throws IOException {
        // Null properties means the defaults apply; BitmapFactory.decodeByteArray returns null
        // rather than throwing when the body is not a decodable image.
        return HttpGetContent.getHttpBitmap(contentUri, params, postParams, null);
    }

    /**
     * Httpゲットコンテントを取得。Bitmap取り出し。
     * ActivityのUIスレッド上で実行してはいけません。
     * @param contentUri コンテントアドレス
     * @param params urlパラメータ情報。urlに付加される。urlエンコードは内部で実施されます。
     * @param postParams httpパラメータ情報。
     * 　　バイナリ送信は行えません。postパラメータが存在する場合、メソッドはPOSTとなります。
     * @param properties Http通信時のプロパティ。null指定の場合既定値を利用。
     * 　システムプロパティのプロキシ情報等が取得されます。
     * @return Bitmap 画像
     * @throws IOException Http通信が失敗。
     * @throws FileNotFoundException HTTPステータスが200以外。
     */
    public static Bitmap getHttpBitmap(String contentUri, List<NameValuePair> params, List<NameValuePair> postParams, Properties properties) throws IOException {
        // 実処理
        byte[] result = HttpGetContent.getHttpByteArray(contentUri, params, postParams, properties);
        // Image変換処理
        return BitmapFactory.decodeByteArray(result, 0, result.length);
    }
}
