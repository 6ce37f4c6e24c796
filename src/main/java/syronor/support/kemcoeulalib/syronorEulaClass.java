package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.SharedPreferences;

import jp.syronor.backup.HttpUtil;

/**
 * EULA helper. Creating it fetches the current EULA from the EULA server: the version on the first
 * line, the text after it. The text is stored where EulaActivity reads it, so the EULA screen shows
 * the newest one.
 */
public class syronorEulaClass {

	private final static String EULA_URL = "https://api.vendor.example/app/eula/geteula.php?";

	private final static String KEY = "SYRONOR_EULA";
	private final static String VER = "EULA_VER";
	private final static String EULA = "EULA_STRING";

	private final Activity act;

	/**
	 * The fetched version. Null until the fetch has ended with a version.
	 */
	private String eulaVer;

	public syronorEulaClass(final Activity act) {
		this.act = act;
		// queryAsyncStream keeps the line breaks, which EulaActivity needs to cut out a section.
		HttpUtil.queryAsyncStream(EULA_URL + "pname=" + act.getPackageName(), null, new HttpUtil.HttpCallback() {
			@Override
			public void callback(HttpUtil.HttpResult result) {
				if (!result.result) return;
				int lineEnd = result.body.indexOf('\n');
				if (lineEnd <= 0) return;
				SharedPreferences.Editor editor = act.getSharedPreferences(KEY, Activity.MODE_PRIVATE).edit();
				editor.putString(EULA, result.body.substring(lineEnd + 1));
				editor.commit();
				eulaVer = result.body.substring(0, lineEnd).trim();
			}
		}, act);
	}

	/**
	 * True once a fetched version differs from the agreed one.
	 */
	public boolean EulaUpCheck() {
		return eulaVer != null && !eulaVer.equals(EulaActivity.getEulaVer(act));
	}

	/**
	 * Stores the fetched version as the agreed one.
	 */
	public void EulaUpCheckOK() {
		if (eulaVer == null) return;
		SharedPreferences.Editor editor = act.getSharedPreferences(KEY, Activity.MODE_PRIVATE).edit();
		editor.putString(VER, eulaVer);
		editor.commit();
		if (act instanceof FullscreenActivity) {
			((FullscreenActivity) act).textUp();
		}
	}
}
