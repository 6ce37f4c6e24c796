/*
 * Persists in-app purchase bookkeeping in one private SharedPreferences file whose name the caller
 * supplies. Purchase backups are kept as three comma-joined lists under separate keys (item,
 * purchase time, notify name), and entries are paired by position. A separate history of up to 20
 * notify names is kept, along with two boolean flags and a UUID. Every setter writes through the
 * single shared editor and commits before returning. savBackup also feeds savNotify, and
 * NotifyChack reads that same history.
 */
package game.kemco.billing.gplay.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class savePreData {

	/**
	 * Opened once in the constructor; the editor below is created from it and reused by every
	 * setter, so all writes from one instance go through the same editor.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	/** UUIDを保存するキー */
	private static final String UID = "SYRONOR_UUID";

	/** 購入失敗データを保存するキー */
	private static final String BACKUP = "SYRONOR_BACKUP";

	/** 購入失敗データの購入日を保存するキー */
	private static final String DATA = "SYRONOR_DAY";

	/** 通知した決済情報を保存するキー */
	private static final String NOTIFY = "SYRONOR_NOTIFY";

	/** 通知した決済情報を保存するキー */
	private static final String OLD_NOTIFY = "SYRONOR_OLDNOTIFY";

	/** 課金レコードの途中であるかを保存するキー */
	private static final String FLAG = "SYRONOR_FALG";

	/** 購入完了のフラグを保存するキー */
	private static final String BILLING_PURCHASE = "PURCHASE_DAT";

	/** 購入済みアイテムを保存するキー */
	private static final String UNLOCKED_ITEMS = "DLDATA";



	/****
	 * コンストラクタ
	 *
	 * @param c Activity
	 * @param name Preference Name
	 */
	public savePreData(Context c, String name) {
		// The activity passes its package name as the file name, so the data survives across
		// activity instances for the same app.
		pref = c.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	/**************************
	 * UUIDデータ読出し
	 *
	 * @return UUID 保存したUUID
	 **************************/
	public String resUuid() {
		return pref.getString(UID, "");
	}

	/**************************
	 * UUID保存
	 *
	 * @param str 保存するUUID
	 **************************/
	public void savUuid(String str) {
		editor.putString(UID, str);
		editor.commit();
	}



	/**************************
	 * 購入済みアイテムデータ読出し
	 *
	 * @return	購入アイテム一覧
	 **************************/
	public String getUnlockedItems(){
		return pref.getString(UNLOCKED_ITEMS, "");
	}



	/**************************
	 * バックアップデータを読出す。
	 *
	 * @return 　バックアップデータ<='SYRONOR_ITEM_ID'の形式で取得
	 **************************/
	public String resBackup() {
		return pref.getString(BACKUP, "");
	}

	/**************************
	 * 購入データをバックアップに追記して保存する。
	 *
	 * @param strBackup 　購入アイテム名(消費アイテムは"=ポイント数"付き)
	 *
	 * @param strData 　購入時間
	 *
	 * @param strNotify 　通知するアイテム名
	 **************************/
	public void savBackup(String strBackup, String strData, String strNotify) {
		// 古いデータを取得
		String tempBackup = resBackup();
		// The first entry is stored without a separator and later ones are joined with commas, so
		// saving "a" then "b" yields "a,b".
		if (tempBackup.equals("") || tempBackup == null) {
			// なければそのまま
			tempBackup = "" + strBackup;
		} else {
			// あったら区切り文字を付け連結
			tempBackup = tempBackup + "," + strBackup;
		}

		Log.i("saveDat", "saveDat=" + tempBackup);

		// Purchase times are appended the same way, so the nth time lines up with the nth item in
		// BACKUP as long as callers add one of each per call.
		String tempData = resData();
		if (tempData.equals("") || tempData == null) {
			// なければそのまま
			tempData = strData;
		} else {
			// あったら区切り文字を付け連結
			tempData = tempData + "," + strData;
		}

		Log.i("saveDay", "saveDay=" + tempData);

		// With an empty stored list and an empty argument the list stays "", which is what the
		// activity's calls with "" produce.
		String tempNotify = resNotify();
		if (tempNotify.equals("") || tempNotify == null) {
			// なければそのまま
			tempNotify = strNotify;
		} else {
			// あったら区切り文字を付け連結
			tempNotify = tempNotify + "," + strNotify;
		}

		Log.i("saveNotify", "saveNotify=" + tempNotify);

		// A non-null notify name is also added to the capped history that NotifyChack searches.
		if (strNotify != null) {
			savNotify(strNotify);
		}

		// 引数の内容を保存
		editor.putString(BACKUP, tempBackup);
		editor.putString(DATA, tempData);
		editor.putString(NOTIFY, tempNotify);
		editor.commit();
	}

	/**************************
	 * バックアップデータクリア
	 **************************/
	public void savBackClear() {
		// Writes empty strings rather than removing the keys; readers see "" either way, because
		// every getter defaults to "".
		editor.putString(BACKUP, "");
		editor.putString(DATA, "");
		editor.putString(NOTIFY, "");
		editor.commit();
	}

	/**************************
	 * 購入日の文字列を読出す。
	 *
	 * @return　購入日の文字列
	 **************************/
	public String resData() {
		return pref.getString(DATA, "");
	}

	/**************************
	 * 通知したアイテム名を読出す。
	 *
	 * @return　通知したアイテム名の文字列
	 **************************/
	public String resNotify() {
		return pref.getString(NOTIFY, "");
	}

	/**************************
	 * 重複による再度通知しないように、 保存した通知済みアイテムと 引数の値と比較し結果を返す。
	 *
	 * 比較して一緒の場合はfalse違う場合はtrueを返す。
	 *
	 * @param str 　課金アイテムのアイテム名
	 * @return 　通知の必用の有無
	 **************************/
	public boolean NotifyChack(String str) {
		// 前回の通知情報を取得
		String tempNotify = resOldnotify();

		// The result is true when str is not found anywhere in the history. The search is a plain
		// substring match over the joined text, so "a1" counts as found inside "a10".
		boolean contains = false;

		// 前回の通知情報の中に引数の課金アイテムの情報があるかを判定
		if (tempNotify.indexOf(str) == -1) {
			// もし比較値がかわっていたら次回以降のDB更新のためtrueを返す
			contains = true;
		}

		return contains;
	}

	/*********************************
	 * 20件分の通知情報を保存するメソッド
	 *********************************/
	public void savNotify(String str) {
		// 古いデータを取得
		String tempOldnotify = resOldnotify();
		if (tempOldnotify.equals("") || tempOldnotify == null) {
			// なければそのまま
			tempOldnotify = str;
		} else {
			// あったら区切り文字を付け連結
			tempOldnotify = tempOldnotify + "," + str;
		}

		// カンマごとに分割
		String opt[] = tempOldnotify.split(",");

		// 件数を数える
		int cnt = opt.length;
		// When there are more than 20 entries, the oldest ones are dropped by cutting through the
		// first comma once per extra entry. For example, 22 entries give delcnt 2, and two cuts
		// leave the last 20.
		String strNotify = tempOldnotify;
		// 件数が20件を超えたら
		if (cnt > 20) {
			// 余分に溜まったデータを古い順から消していく
			int delcnt = cnt - 20;
			for (int n = 0; n < delcnt; n++) {
				int icnt = strNotify.indexOf(",");
				strNotify = strNotify.substring(icnt + 1);
			}
			Log.i("OLD_NOTIFY", "delcnt=" + delcnt);
		}

		Log.i("OLD_NOTIFY", "strNotify=" + tempOldnotify);
		Log.i("OLD_NOTIFY", "cnt=" + cnt);
		Log.i("OLD_NOTIFY", "OLD_NOTIFY=" + strNotify);

		editor.putString(OLD_NOTIFY, strNotify);
		editor.commit();
	}

	/************************************************
	 * 保存した、 OLD_NOTIFY（決済情報）を取得して返す。
	 *
	 * @return 　決済情報を取得して返す
	 ************************************************/
	public String resOldnotify() {
		return pref.getString(OLD_NOTIFY, "");
	}



	/********************************
	 * 課金作業が途中まで行われていたかどうかのを保存する。
	 * true：途中まで行われていた。
	 * false：完了後。
	 *
	 * @param flag
	 ********************************/
	public void savChackFlag(boolean flag) {
		// Defaults to false when the value was never saved; the activity sets it to true just
		// before starting a consume.
		editor.putBoolean(FLAG, flag);
		editor.commit();
	}

	/****************************
	 * 上記の中身を読み出す。
	 *
	 * @return　true：途中まで行われていた。false：完了後。
	 ***************************/
	public boolean resChackFlag() {
		return pref.getBoolean(FLAG, false);
	}



	/***********************************************
	 * 外部購入が完了したかどうかを保存する。
	 *
	 * @param flag　true:完了した　false:エラー
	 ***********************************************/
	public void savPurchaseCompleteFlag(boolean flag) {
		// override new value to old value.
		editor.putBoolean(BILLING_PURCHASE, flag);

		editor.commit();
	}

	/**
	 * 上記の保存したフラグを引き出す。
	 *
	 * @return true:購入は完了してる false:購入は完了してない
	 */
	public boolean resPurchaseCompleteFlag() {
		// Reads false when the flag has never been saved.
		return pref.getBoolean(BILLING_PURCHASE, false);
	}




}
