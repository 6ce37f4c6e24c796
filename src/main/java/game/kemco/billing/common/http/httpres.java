/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and passes the response body to
 * dataLoad on the UI thread. The constructor opens the connection with 10-second timeouts and the
 * WebView user agent, and postData_set adds the form fields sent with a POST. doInBackground picks
 * postData or getData by postFlag, stores the body in returnStr and disconnects. onPostExecute
 * cancels the task and calls dataLoad, which subclasses override to consume the body. A status of
 * 400 or above gives an empty body; an IOException gives "IOException" for a POST and an empty
 * string for a GET.
 */
package game.kemco.billing.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import jp.syronor.backup.HttpUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class httpres extends AsyncTask<String, Integer , Long> {
	private final static String TAG = "httpres";
	/**
	 * Written on the background thread and read in onPostExecute; empty until the request
	 * finishes.
	 */
	public String returnStr = "";
    HttpURLConnection httpConn;
    HashMap<String, String> nameValuePair;
    Context context;
    String url;
    boolean postFlag;
    public httpres(Context context,String url, boolean postFlag){
    	this.postFlag=postFlag;
    	this.context=context;
    	this.url=url;
    	if(nameValuePair==null){
    		nameValuePair = new HashMap<String, String>();
    	}
		httpClient_set();
	}
    public void httpClient_set() {
        // Disconnects any earlier connection first, so calling this again replaces it with a fresh
        // one to the same url.
        httpClient_stop();
		try {
			httpConn = (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	httpConn.setConnectTimeout(10 * 1000);
    	httpConn.setReadTimeout(10 * 1000);
    	// Send the WebView user agent with the request
    	WebView wv = new WebView(context);
    	String ua = wv.getSettings().getUserAgentString();
    	httpConn.setRequestProperty("User-Agent", ua);
    }
    public void postData_set(String name,String data){
    	if(nameValuePair==null){
    		nameValuePair = new HashMap<String, String>();
    	}
        nameValuePair.put(name,data);
    }
    public void httpClient_stop() {
        if (httpConn != null){
        	httpConn.disconnect();
        	httpConn = null;
        }
    }
    /**
     * Hook called on the background thread just before the request is sent.
     */
    public void dataLoad_start(){
    }
    // Receives the response body on the UI thread
    public void dataLoad(String st){
    }

    /**
     * Called from onPostExecute once the background work has finished.
     */
    public void free_httpres() {
        cancel(true);
    }

    @Override
    protected Long doInBackground(String... params) {
		Log.i(TAG, "doInBackground");
    	dataLoad_start();
    	if(postFlag){
    		// Both request methods return a non-null String, so toString only copies the
    		// reference.
    		returnStr=postData().toString();
    	}else{
    		returnStr=getData().toString();
    	}
		Log.i(TAG, "miss");
    	// The connection is closed after one request; sending another requires httpClient_set
    	// first.
    	httpClient_stop();
		return null;
	}
    @Override
    protected void onPostExecute(Long result){
		Log.i(TAG, "onPostExecute");
    	free_httpres();
    	dataLoad(returnStr);
    }
    public String postData(){
        String getVal ="";
    	try {
    		Log.i(TAG, "postData: try");
    		httpConn.setRequestMethod("POST");
    		httpConn.setDoOutput(true);
    		httpConn.setDoInput(true);
            // The form fields are encoded by HttpUtil and written as UTF-8 bytes before connect is
            // called.
            byte[] output = HttpUtil.encodePostParam(nameValuePair).getBytes("UTF-8");
            DataOutputStream outStream = new DataOutputStream(httpConn.getOutputStream());
            outStream.write(output);
            outStream.close();
        	httpConn.connect();
            // Status codes of 400 and above skip reading, so getVal stays empty.
            if(httpConn.getResponseCode() < 400) {
				Log.i(TAG, "postData: access "+httpConn.getResponseCode());
            	InputStream is = httpConn.getInputStream();
        		InputStreamReader inputStreamReader = new InputStreamReader(is);
        		BufferedReader reader = new BufferedReader(inputStreamReader);
        		StringBuilder sb = new StringBuilder();
        		String line;
                // readLine drops line breaks, so a body of "a\nb" becomes "ab".
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
                getVal = sb.toString();
				is.close();
            }
        } catch (IOException e) {
			Log.i(TAG, "error: "+e.getMessage());
            e.printStackTrace();
            // This marker string reaches dataLoad as if it were a response body.
            getVal = "IOException";
        }
		return getVal;
    }
    public String getData(){
    	String getVal = "";
        try {
    		Log.i(TAG, "getData: try");
        	httpConn.setRequestMethod("GET");
            httpConn.connect();
            if(httpConn.getResponseCode() < 400) {
				Log.i(TAG, "getData: access "+httpConn.getResponseCode());
            	InputStream is = httpConn.getInputStream();
        		InputStreamReader inputStreamReader = new InputStreamReader(is);
        		BufferedReader reader = new BufferedReader(inputStreamReader);
        		StringBuilder sb = new StringBuilder();
        		String line;
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
                getVal = sb.toString();
				is.close();
            }
        } catch (IOException e) {
    		Log.d(TAG, "error: "+e);
        }
		return getVal;
    }
}
