package game.kemco.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import java.util.Calendar;

/**
 * What a grant leaves for the game: points, this month's points and the purchased items, in the
 * package's savePreData preferences.
 */
public class SyronorBilling {
	private static final String POINT = "SYRONOR_POINT";
	private static final String MONTHLY_POINT = "SYRONOR_MONTHLY_POINT";
	private static final String MONTH = "SYRONOR_MONTH";
	/** The key savePreData.getUnlockedItems reads. */
	private static final String UNLOCKED_ITEMS = "DLDATA";

	private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void appendPoint(int point, Context context) {
		SharedPreferences pref = preferences(context);
		pref.edit().putInt(POINT, pref.getInt(POINT, 0) + point).commit();
	}

	/**
	 * Adds to this month's total, which starts again from 0 in a new month.
	 */
	public static void appendMonthlyPoint(int point, Context context) {
		SharedPreferences pref = preferences(context);
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
		int total = pref.getInt(MONTH, 0) == month ? pref.getInt(MONTHLY_POINT, 0) : 0;
		pref.edit().putInt(MONTH, month).putInt(MONTHLY_POINT, total + point).commit();
	}

	/**
	 * Records the item codes not yet recorded, comma separated.
	 */
	public static void appendEntitledItem(String[] itemCodes, Context context) {
		SharedPreferences pref = preferences(context);
		String items = pref.getString(UNLOCKED_ITEMS, "");
		for (String code : itemCodes) {
			if (code.equals("") || ("," + items + ",").contains("," + code + ",")) continue;
			items = items.equals("") ? code : items + "," + code;
		}
		pref.edit().putString(UNLOCKED_ITEMS, items).commit();
	}

	/**
	 * The orientation the billing screen runs in, which the purchase screen takes.
	 */
	public static int getOrientation() {
		return orientation;
	}

	static void setOrientation(int requestedOrientation) {
		orientation = requestedOrientation;
	}
}
