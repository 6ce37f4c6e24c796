/*
 * Sends HTTP requests through HttpURLConnection and returns an HttpResult instead of throwing.
 * query builds a GET or POST request with optional headers, form parameters or a string body, then
 * reads a text response and the first value of each header. queryStream posts raw bytes and keeps
 * the response as bytes. The async versions run these in an AsyncTask and pass the result to an
 * HttpCallback on the UI thread. If an Activity is given, the task is started through that
 * Activity's UI thread.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Util for HTTP Communication
 */
public class HttpUtil {
    static {
        // Runs once when the class loads: on API level 8 and below, turns off HTTP keep-alive for
        // the whole process.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * ネットワークに接続されているか否かを返す
     * @param context コンテキスト
     * @return ネットワークに接続されていればtrue、でなければfalse
     */
    public static boolean reachable(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        if (cm.getActiveNetworkInfo() != null)
            return cm.getActiveNetworkInfo().isConnected();
        return false;
    }

    /**
     * Charset for URL-encoding and for request bodies in query and encodePostParam. It is public
     * and mutable, so a change affects every later call.
     */
    public static String Encode = "UTF-8";

    /**
     * result is true only when a body was read. statusCode is set only by query. body and header
     * stay null on failure. byteArrayBody is filled only by queryStream.
     */
    public static class HttpResult{
        public boolean result;
        public int statusCode;
        public String body;
        public HashMap<String, String> header;
        public boolean isByteArrayResult = false;
        public byte[] byteArrayBody;

        public HttpResult(){
            result = false;
        }
    }

    /**
     * Receives an HttpResult on the UI thread, from onPostExecute of the async helpers.
     */
    public static abstract class HttpCallback{
        public abstract void callback(HttpResult result);
    }

    /**
     * Posts raw bytes in the background and delivers the HttpResult to the callback on the UI
     * thread.
     */
    public static void queryAsyncStream(final String url, final byte[] input, final HttpCallback callback, Activity activity){
        final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>(){
            @Override
            protected HttpResult doInBackground(Void... voids) {
                return queryStream(url, input);
            }

            @Override
            protected void onPostExecute(HttpResult httpResult){
                callback.callback(httpResult);
            }
        };

        // AsyncTask.execute has to be called on the main thread. runOnUiThread ensures that when
        // an activity is given; with null, the caller must already be on that thread.
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    task.execute((Void) null);
                }
            });
        }else{
            task.execute((Void) null);
        }
    }

    /**
     * A blocking POST of raw bytes with 20-second connect and read timeouts and no redirects.
     * statusCode is never set here, so it stays 0.
     */
    public static HttpResult queryStream(String url, byte[] input){
        HttpURLConnection con = null;
        final int b_size = 1024 * 10;
        ByteArrayOutputStream stream = null;

        HttpResult result = new HttpResult();
        try{
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            con.setInstanceFollowRedirects(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            DataOutputStream dos;
            // With null input no body is written, and only the request line and headers are sent.
            if((input != null)){
                dos = new DataOutputStream(con.getOutputStream());
                dos.write(input);
            }
            con.connect();
            int status = con.getResponseCode();
            // Only 2xx or 304 responses are read. Any other status leaves stream null, so the
            // result stays false.
            if((200 <= status) && (status < 300) || (status == HttpURLConnection.HTTP_NOT_MODIFIED)){ // 2xx or 304
                InputStream tempIn = con.getInputStream();
                stream = new ByteArrayOutputStream();

                BufferedInputStream in = new BufferedInputStream(tempIn,b_size);
                byte[] buff = new byte[b_size];
                int l;
                while(true) {
                    l = in.read(buff);
                    if (-1 == l) {
                        break;
                    }
                    stream.write(buff, 0, l);
                }
                in.close();
            }
        }catch(IOException e){
            e.printStackTrace();
            // Any failure drops the data read so far, so a partial body is never reported as
            // success.
            stream = null;
        } catch (Exception e) {
            e.printStackTrace();
            stream = null;
        }finally{
            if(con != null){
                con.disconnect();
            }
        }
        if(stream != null){
            result.result = true;
            result.isByteArrayResult = true;
            // body decodes the bytes with the platform default charset. byteArrayBody keeps the
            // raw bytes.
            result.body = new String(stream.toByteArray());
            result.byteArrayBody = stream.toByteArray();
        }
        return result;
    }

    /**
     * Postクエリをバックグランドスレッドで非同期に実行する
     * @param activity 実行するActivity(null可)
     * @param callback コールバック関数
     * @param url 接続先のURL
     * @param header HTTPヘッダ
     * @param postBody Post文字列
     */
    public static void postAsync(Activity activity, final HttpCallback callback, String url, final HashMap<String, String> header, final String postBody){
        // The string body is sent as is, encoded with Encode, with no form encoding.
        queryAsync(activity, callback, url, "POST", header, null, postBody);
    }

    /**
     * Postクエリをバックグランドスレッドで非同期に実行する
     * @param activity 実行するActivity(null可)
     * @param callback コールバック関数
     * @param url 接続先のURL
     * @param header HTTPヘッダ
     * @param postParam クエリ
     */
    public static void postAsync(Activity activity, final HttpCallback callback, String url, final HashMap<String, String> header, final HashMap<String, String> postParam){
        // Parameters are form-encoded by encodePostParam into the request body.
        queryAsync(activity, callback, url, "POST", header, postParam, null);
    }

    /**
     * GETクエリをバックグランドスレッドで非同期に実行する
     * @param activity 実行するActivity(null可)
     * @param callback コールバック関数
     * @param url 接続先のURL
     * @param header HTTPヘッダ
     * @param getParam クエリ
     */
    public static void getAsync(Activity activity, final HttpCallback callback, String url, final HashMap<String, String> header, final HashMap<String, String> getParam){
        // Parameters are appended to the URL as a query string.
        queryAsync(activity, callback, url, "GET", header, getParam, null);
    }

    /**
     * クエリをバックグランドスレッドで非同期に実行する
     * @param activity 実行するActivity(null可)
     * @param callback コールバック関数
     * @param url 接続先のURL
     * @param method リクエストメソッド
     * @param header HTTPヘッダ
     * @param postParam クエリ
     * @param body 文字列(Postの場合)
     */
    public static void queryAsync(Activity activity, final HttpCallback callback, final String url, final String method, final HashMap<String, String> header, final HashMap<String, String> postParam, final String body){
        // Same threading as queryAsyncStream: query runs in doInBackground and the callback runs
        // in onPostExecute on the UI thread.
        final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>(){
            @Override
            protected HttpResult doInBackground(Void... voids) {
                return query(method, url, header, postParam, body);
            }

            @Override
            protected void onPostExecute(HttpResult httpResult){
                callback.callback(httpResult);
                super.onPostExecute(httpResult);
            }
        };

        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    task.execute((Void) null);
                }
            });
        }else{
            task.execute((Void) null);
        }
    }

    /**
     * クエリを実行する
     * @param method リクエストメソッド
     * @param url 接続先のURL
     * @param header HTTPヘッダ
     * @param postParam クエリ
     * @param postBody 文字列(Postの場合)
     * @return 実行結果
     */
    public static HttpResult query(String method, String url, HashMap<String, String> header, HashMap<String, String> postParam, String postBody){
        // Blocking request with 10-second timeouts and no redirects. Any exception gives an empty
        // HttpResult (result false, statusCode 0), but an unsupported method throws.
        HttpResult result = new HttpResult();

        if(!method.equals("GET") && !method.equals("POST")){
            throw new IllegalArgumentException("Not implemented Method");
        }

        HttpURLConnection con;
        try{
            if(method.equals("GET") && postParam != null){
                url = url + "?" + encodePostParam(postParam);
            }

            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setInstanceFollowRedirects(false);
            // Output is enabled only for POST, since only POST writes a body below.
            con.setDoOutput(method.equals("POST"));
            con.setDoInput(true);

            if(header != null){
                for(String key : header.keySet()){
                    con.setRequestProperty(key, header.get(key));
                }
            }


            if(method.equals("POST")){
                DataOutputStream os;
                byte[] data = null;

                // If both are given, postParam wins and postBody is ignored.
                if(postParam != null){
                    String params = encodePostParam(postParam);
                    data = params.getBytes(Encode);
                }else if(postBody != null){
                    data = postBody.getBytes(Encode);
                }

                if(data != null){
                    os = new DataOutputStream(con.getOutputStream());
                    os.write(data);
                    os.close();
                }
            }
        }catch(SSLException e){
            return new HttpResult();
        }catch (IOException e) {
            return new HttpResult();
        } catch (Exception e) {
            return new HttpResult();
        }

        try{
            con.connect();

            result.statusCode = con.getResponseCode();
            // Since redirects are not followed, 3xx responses are read as success too. For 400 and
            // above, statusCode is kept but result stays false and body stays null.
            if(result.statusCode < 400){
                InputStream io = con.getInputStream();
                InputStreamReader isr = new InputStreamReader(io);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder builder = new StringBuilder();
                String str;
                // readLine drops line breaks, so a body of "a\nb" is stored as "ab".
                while ((str = reader.readLine()) != null) {
                    builder.append(str);
                }
                String responseBody = builder.toString();
                io.close();

                Map<String, List<String>> filedMap = con.getHeaderFields();
                Iterator<String> it = filedMap.keySet().iterator();
                String key;
                result.header = new HashMap<String, String>();
                while(it.hasNext()){
                    key = it.next();
                    // Only the first value of each header is kept. HttpURLConnection lists the
                    // status line under a null key, which HashMap accepts.
                    result.header.put(key, filedMap.get(key).get(0));
                }

                result.body = responseBody;
                result.result = true;
            }

        }catch(SSLException e){
            return new HttpResult();
        }catch(IOException e){
            return new HttpResult();
        }catch(Exception e){
            return new HttpResult();
        }finally{
            con.disconnect();
        }

        return result;
    }

    /**
     * クエリ文字列をエンコードする
     * @param param クエリ
     * @return エンコード後のクエリ文字列
     */
    public static String encodePostParam(HashMap<String, String> param){
        // Joins URL-encoded key=value pairs with "&", in the map's iteration order. For example,
        // {"q":"a b"} gives "q=a+b", and an empty map gives "".
        StringBuilder b = new StringBuilder();
        boolean isTop = true;

        for(String key : param.keySet()){
            if(isTop){
                isTop = false;
            }else{
                b.append("&");
            }
            try {
                b.append(URLEncoder.encode(key, HttpUtil.Encode));
                b.append("=");
                b.append(URLEncoder.encode(param.get(key), HttpUtil.Encode));
            } catch (UnsupportedEncodingException e) {
            }

        }
        return b.toString();
    }
}
