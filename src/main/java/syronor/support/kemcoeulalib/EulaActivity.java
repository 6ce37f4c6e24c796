/*
 * Shows an end-user licence agreement page in a WebView and then returns to the activity that
 * asked for it. showEula stores the caller's class in the static bootActClass and starts this
 * activity only when the EULA text is non-empty. close() later uses bootActClass to return, so
 * showEula must run first. The text comes from the preference EULA_STRING, or from the asset
 * syronor_eula.htm when that preference is empty. onCreate picks "ja" or "en" from the default
 * locale and shows only the part of the text after that language's marker.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EulaActivity extends Activity {

	/**
	 * Name of the private SharedPreferences file that holds both the version key and the text key
	 * below.
	 */
	private final static String KEY = "SYRONOR_EULA";
	private final static String VER = "EULA_VER";
	private final static String EULA = "EULA_STRING";

	/**
	 * Target that close() returns to. It is set by showEula, and it is static, so it is shared by
	 * every instance.
	 */
	public static Class<? extends Activity> bootActClass;

	private void verifySignature(){
		try {
			Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if(1961694519 != sigs[0].hashCode()){
				Process.myPid();
				// deliberately throws an ArithmeticException
				int crash = 0 / 0;
			}
		} catch (Throwable t){
			throw rethrow(t);
		}
	}

	/**
	 * Returns the stored text, or, when that is empty or absent, the whole asset with '\n' after
	 * each line. Read errors are swallowed, so the result is whatever was read before the failure,
	 * possibly empty. The asset text is not written back to preferences here.
	 */
	protected final static String getEulaString(Activity act)
	{
		SharedPreferences pref = act.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
		String res = pref.getString(EULA, "");
		if(res.equals("")){
			InputStream is = null;
			BufferedReader br = null;
			try{
				AssetManager as = act.getAssets();
				is = as.open("syronor_eula.htm");
				br = new BufferedReader(new InputStreamReader(is));
				String s;
				while((s=br.readLine()) != null) {
					res += (s + "\n");
				}
			}catch(Exception e){}
			finally{
				try{
					if(is != null) is.close();
					if(br != null) br.close();
				}
				catch(Exception e){}
			}
		}
		return res;
	}

	/**
	 * Returns the saved version string, or an empty string when none is saved.
	 */
	protected final static String getEulaVer(Activity act)
	{
		SharedPreferences pref = act.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
		return pref.getString(VER, "");
	}

	/**
	 * The caller's class is recorded even when there is no EULA and nothing is started. NO_HISTORY
	 * keeps this screen out of the back stack once the user leaves it.
	 */
	public final static void showEula(Activity act){
		String res = getEulaString(act);
		bootActClass = act.getClass();
		if(!res.equals("")){
			Intent intent = new Intent(act, EulaActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			act.startActivity(intent);
		}
	}

	/**
	 * CLEAR_TOP brings an existing bootActClass instance in the task to the front and removes the
	 * activities above it. finish() also ends this screen in case it was not cleared.
	 */
	void close()
	{
		Intent intent = new Intent(this, bootActClass);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Locale locale = Locale.getDefault();
		// Locale.toString gives forms such as "ja_JP"; any locale string containing "ja" selects
		// the Japanese section and button label, and all others fall back to "en".
		String strLanguage = locale.toString();
		String language = "en";
		if(strLanguage.indexOf("ja") != -1) language = "ja";
		// Layout and view ids are looked up by name at run time. The host app must therefore
		// supply layout eula_activity with ids eula_bt_close and eula_webview.
		setContentView(this.getResources().getIdentifier("eula_activity", "layout", this.getPackageName()));
		Button button = findViewById(this.getResources().getIdentifier("eula_bt_close", "id", this.getPackageName()));
		if(language.indexOf("ja") != -1) button.setText("閉じる");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		WebView wv = findViewById(this.getResources().getIdentifier("eula_webview", "id", this.getPackageName()));
		String eula = getEulaString(this);
		InputStream is_ab = null;
		BufferedReader br_ab = null;
		try{
			if(eula != null && eula != ""){
				// The text is turned back into UTF-8 bytes only so it can be read line by line to
				// pick out the language section.
				is_ab = new ByteArrayInputStream(eula.getBytes("utf-8"));
				br_ab = new BufferedReader(new InputStreamReader(is_ab,"utf-8"));
				String s = "";
				StringBuffer strb = new StringBuffer();
				boolean bFind = false;
				// only the section after the "eulalang=<language>" marker is shown
				String lang = "eulalang=" + language;
				// Example with "en": the line containing "eulalang=en" only sets bFind and is not
				// copied. Each later line is appended, and reading stops right after the first
				// appended line containing "</HTML>". If no marker matches, an empty page is
				// loaded.
				while((s=br_ab.readLine()) != null) {
					if(bFind){
						strb.append(s + "\n");
						if(s.indexOf("</HTML>") != -1) break;
					}
					if(s.indexOf(lang) != -1){
						bFind = true;
					}
				}
				eula = strb.toString();
				// Above API 10 the HTML is passed as is, with the charset in the MIME type. Older
				// versions get it URL-encoded, with '+' turned back into spaces because URLEncoder
				// encodes spaces as '+'.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					wv.loadData(eula, "text/html; charset=utf-8", "utf-8");
				}else{
					try {
						wv.loadData(URLEncoder.encode(eula, "utf-8").replaceAll("\\+"," "), "text/html", "utf-8");
					}catch(UnsupportedEncodingException e){}
				}
			}
		}catch(Exception e1){
			// Any failure while preparing the page returns to the boot activity.
			close();
		}
		try{
			if(is_ab != null) is_ab.close();
			if(br_ab != null) br_ab.close();
		}catch(Exception e2){}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does the same as the close button, returning to bootActClass rather than only
		// finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}

	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
