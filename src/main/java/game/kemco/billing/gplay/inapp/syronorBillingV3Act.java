/*
 * Performs one store purchase for the SKU given in the intent and reports the outcome as a string
 * in the "RESPONS" extra. onCreate sets up the billing helper. Setup success chains to an
 * inventory query, then to an HTTP fetch of the app's item list, and then to consumePurchases.
 * consumePurchases verifies and backs up owned items, consumes any pending consumables or launches
 * the purchase flow, and the purchase listener verifies, backs up and, for consumables, consumes
 * again. Every exit goes through finish(String), which frees dialogs, the HTTP task and the timer.
 * While resumed, a Handler timer ticks once a second and ends the activity after 30 ticks.
 */
package game.kemco.billing.gplay.inapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import game.kemco.billing.SyronorBilling;
import game.kemco.billing.SyronorBillingBaseActivity;
import game.kemco.billing.R;
import game.kemco.billing.common.http.httpres;
import game.kemco.billing.gplay.util.IabHelper;
import game.kemco.billing.gplay.util.IabResult;
import game.kemco.billing.gplay.util.Inventory;
import game.kemco.billing.gplay.util.KemcoServerVerifier;
import game.kemco.billing.gplay.util.Purchase;
import game.kemco.billing.gplay.util.Security;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Runs one store purchase for the SKU in the "SYRONOR_ITEM_ID" extra. The outcome string is returned
 * in the "RESPONS" extra.
 */
public class syronorBillingV3Act extends FragmentActivity {
	/**
	 * Backs the in-progress flag and backup lists in a preferences file named after the package,
	 * so an interrupted run can be seen by the next onCreate.
	 */
	private savePreData pref_dat;
	String mPublicKey;
	IabHelper mHelper;
	Context mContext;
	ProgressDialog load_Dialog;
	AlertDialog chack_Dialog;
	public timer time_Restriction;
	String mSKU;
	private static final int RC_REQUEST = 1001;
	/**
	 * Stage marker, moved from START to INAPP in onCreate and to END in finish.
	 */
	private int sflag = 0;

	private static final String TAG = "V3Act";
	String pac_name;

	/** 課金情報取得URL */
	private static final String ITEMS_URL = "https://billing.example/app/item/getitemlist.php?";

	/** アイテム一覧情報 */
	SyronorInventory mSyronorInventory = null;

	/** 所持しているアイテム */
	Inventory mInventory = null;

	/**
	 * Stage values assigned to sflag.
	 */
	private static final int START = 0;
	private static final int INAPP = 1;
	private static final int PAYINFO = 2;
	private static final int END = 3;

	String dev_name;

	private httpres http;

	private KemcoServerVerifier mSyronorServerVerifier;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is forced only when SyronorBilling specifies one.
		if (SyronorBilling.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(SyronorBilling.getOrientation());
		}

		sflag = START;

		// タイトルバーを隠す
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// Viewの書き換え
		setContentView(R.layout.billing);

		pac_name = getPackageName();

		// SharedPerefrencesで使用するインスタンス化
		pref_dat = new savePreData(this, pac_name);

		// 課金途中に終了していた場合の処理
		if (pref_dat.resChackFlag() && !pref_dat.resBackup().equals("")) {
			mSKU = "";
		} else {
			// Any other combination resets the flag and all three backup lists, so a backup left
			// without the flag is discarded.
			pref_dat.savChackFlag(false);
			pref_dat.savBackClear();

		}

		// ビルド情報からデヴァイス名を取得
		String dev = "";

		try {
			// The device model is URL-encoded; if the encoding is unsupported, dev_name stays "".
			dev = java.net.URLEncoder.encode(android.os.Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			Log.d("error", "" + e1);
		}
		dev_name = dev;

		// Created here but first started by onResume through sleep(0).
		time_Restriction = new timer();

		sflag = INAPP;

		mContext = this;
		// SKU to buy; an empty value makes billingRequest skip the purchase flow and return
		// "RESULT".
		mSKU = getIntent().getStringExtra("SYRONOR_ITEM_ID");

		try {
			// The key from the manifest meta-data "android.publickey" is used both by the helper
			// and by every Security.verifyPurchase call here. A missing package entry ends the
			// activity with "No public key".
			mPublicKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.publickey");
			mHelper = new IabHelper(this, mPublicKey);
			mHelper.enableDebugLogging(true);

			// Setup runs asynchronously; only a successful result continues to the inventory
			// query.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						errorAct(result.getAPI2ErrorMessage());
						return;
					} else {
						// Google商品情報
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			errorAct("No public key");
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "On destroy");
		// Disposes the helper and cancels any running verifier before the activity is torn down.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;

		if (mSyronorServerVerifier != null) {
			mSyronorServerVerifier.cancel(true);
			mSyronorServerVerifier = null;
		}
		super.onDestroy();

		// Runs after super.onDestroy to release the HTTP task, both dialogs and the timer.
		free();
		System.gc();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		// Pausing removes the pending tick, so the countdown halts while another screen, such as
		// the store's purchase UI, is in front.
		if (time_Restriction != null) {
			time_Restriction.stop();
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		if (time_Restriction != null) {
			// A delay of 0 ticks right away. The count is not reset, so time used before a pause
			// still counts.
			time_Restriction.sleep(0);
		} else {
			// The timer is null only after free has run, so a resume after teardown reports
			// "SUSPENSION".
			errorAct("SUSPENSION");
		}
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// The helper consumes results for its own request code (RC_REQUEST); anything else goes to
		// the framework.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called, so the activity's default key handling is skipped for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}

	public void timeOut() {
		// With no SKU to buy, a timeout is reported as "NOTPAY"; otherwise it is reported as
		// "TIMEOUT".
		if (mSKU.equals("")) {
			errorAct("NOTPAY");
		} else {
			errorAct("TIMEOUT");
		}
	}

	/** 例外処理でのアクティビティ開放 */
	public void errorAct(String strMess) {
		// Errors and successes both leave through finish(String); only the response string tells
		// them apart.
		finish(strMess);
	}

	/** 通信・ダイアログ・タイマーの開放 */
	public void free() {
		if (http != null) {
			http.free_httpres();
			http = null;
		}

		// プログレスダイアログを開放する。
		if (load_Dialog != null) {
			load_Dialog.dismiss();
			load_Dialog = null;
		}
		// アラートダイアログを開放する。
		if (chack_Dialog != null) {
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}
		// タイマーを開放する。
		if (time_Restriction != null) {
			time_Restriction.stop();
			time_Restriction = null;
		}
	}

	/** ローディングダイアログの表示 */
	public void loadDialog(String title, String message) {
		// Any previous spinner is dismissed first, so at most one is shown.
		if (load_Dialog != null) {
			load_Dialog.dismiss();
			load_Dialog = null;
		}

		load_Dialog = new ProgressDialog(this);
		load_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_Dialog.setCancelable(false);
		load_Dialog.setTitle(title);
		load_Dialog.setMessage(message);
		load_Dialog.show();
	}

	/** ローディングダイアログの停止 */
	public void loadDialog_stop() {
		if (load_Dialog != null) {
			load_Dialog.dismiss();
			load_Dialog = null;
		}

	}

	/** 確認ダイアログを表示する。 */
	public void chackDialog(String title, String message) {
		if (chack_Dialog != null) {
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Search and back are consumed, so the dialog can be closed only with its OK button.
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((KeyEvent.KEYCODE_SEARCH == keyCode)
						|| (KeyEvent.KEYCODE_BACK == keyCode)) {
					return true;
				} else {
					return false;
				}
			}
		});
		alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				okAct();
			}
		});
		// ダイアログを表示する
		chack_Dialog = alertDialog.create();
		chack_Dialog.show();
	}

	// 仮想アイテム情報が取得できた場合のイベント
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure, the helper's error message becomes the response string.
			if (result.isFailure()) {
				errorAct(result.getAPI2ErrorMessage());
			} else {
				// Google商品情報
				mInventory = inventory;

				// The item list is requested per app by adding the package name as the "pname"
				// query parameter.
				String strUrl = ITEMS_URL + "pname=" + pac_name;

				// ネットワークにつながっているかの確認
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// Without an active, connected network, the activity ends with "NOTACCESS" and
				// makes no request.
				if (ni != null && ni.isConnected()) {
					// http通信によるアイテム一覧情報の取得
					http = new httpres(mContext, strUrl, false) {
						public void dataLoad(String strData) {
							// 取得できなかった場合の処理
							mSyronorInventory = new SyronorInventory(strData);
							if (mSyronorInventory.isEmpty()) {
								errorAct(strData);
							} else {
								consumePurchases();
							}
						}
					};
					http.execute("start");
				} else {
					errorAct("NOTACCESS");
				}
			}
		}
	};

	/** 消費 */
	private void consumePurchases() {
		// Collects every consumable from the server list that the store reports as owned.
		List<Purchase> lConsumableItems = new ArrayList<Purchase>();
		// 消費アイテムのリストを取得
		String[] lItems = mSyronorInventory.getConsumableItems();
		for (String item : lItems) {
			if (mInventory.hasPurchase(item)) {
				// 消費アイテムのリストに追加
				lConsumableItems.add(mInventory.getPurchase(item));
			}
		}

		// 消費アイテムが存在した場合の処理
		if (lConsumableItems.size() > 0) {
			// バックアップを開放する
			pref_dat.savBackClear();
		}

		String backup = pref_dat.resBackup();
		boolean signedCheckFLAG = false;

		// Each owned item is signature-checked in list order. The first failure stops the loop,
		// and entries saved before it stay in the backup.
		if (backup.equals("")) {
			for (String item : mSyronorInventory.getAllItems()) {
				if (mInventory.hasPurchase(item)) {

					if (!Security.verifyPurchase(mPublicKey,
							mInventory.getPurchase(item).getOriginalJson(),
							mInventory.getPurchase(item).getSignature())) {

						signedCheckFLAG = true;
						break;
					}

					if (mSyronorInventory.isConsumable(item)) {
						// 消費アイテムの場合は未消費のデータとポイント数をバックアップに保存する

						String consumable_point = "=" + mSyronorInventory.getConsumablePoint(mInventory.getPurchase(item).getSku());
						pref_dat.savBackup(mInventory.getPurchase(item).getSku() + consumable_point, long_date(mInventory.getPurchase(item).getPurchaseTime()), "");
					} else {
						// 非消費アイテムの場合は未消費のデータをバックアップに保存する
						pref_dat.savBackup(mInventory.getPurchase(item).getSku(), long_date(mInventory.getPurchase(item).getPurchaseTime()), "");
					}
				}
			}
		}

		if (!signedCheckFLAG) {
			// 消費アイテムが存在した場合の処理
			if (lConsumableItems.size() > 0) {
				// The flag is raised before consuming, so if the consume is interrupted, the next
				// onCreate sees both the flag and the backup.
				pref_dat.savChackFlag(true);
				mHelper.consumeAsync(lConsumableItems, mConsumeMultiFinishedListener);
			} else {
				billingRequest();
			}
		} else {
			errorAct("SYRONOR_SERVER_VERIFICATION_FAILED");
		}
	}

	public void billingRequest() {
		// With no SKU, only the recovery above runs, and the activity returns "RESULT".
		if (!mSKU.equals("")) {
			// 仮想アイテム購入処理
			mHelper.launchPurchaseFlow(this, mSKU, RC_REQUEST, mPurchaseFinishedListener);
		} else {
			result("RESULT");
		}
	}

	// 仮想アイテムを購入した場合の処理
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Any failed purchase, including an item already owned, ends with the helper's error
			// message.
			if (result.isFailure()) {
				Log.d(TAG, "Purchase failed. Calling errorAct");
				if (result.getResponse() == 7) {

				}
				errorAct(result.getAPI2ErrorMessage());
				return;
			}

			// Only purchases with a valid signature are recorded. SKUs missing from the server
			// list get no backup entry here.
			if (Security.verifyPurchase(mPublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
				// 課金アイテム名と未消費のデータを保存

				if (!mSyronorInventory.isEmpty()) {
					// アイテムが存在しない場合は処理を実行しない
					if (mSyronorInventory.exists(purchase.getSku())) {
						if (mSyronorInventory.isConsumable(purchase.getSku())) {
							// 消費アイテムの場合未消費ポイント数をバックアップに保存する
							String consumable_point = "=" + mSyronorInventory.getConsumablePoint(purchase.getSku());

							// The consumable is backed up and the flag is raised before
							// consumeAsync, which keeps the same recovery order as in
							// consumePurchases.
							pref_dat.savBackup(purchase.getSku() + consumable_point, long_date(purchase.getPurchaseTime()), "");
							pref_dat.savChackFlag(true);
							// 商品の消費処理を実行
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} else {
							// 非消費アイテムの場合は未消費データをバックアップに保存する
							pref_dat.savBackup(purchase.getSku(), long_date(purchase.getPurchaseTime()), "");
							// 購入完了処理
							result("RESULT");
						}
					}
				}
			} else {
				errorAct("SYRONOR_SERVER_VERIFICATION_FAILED");
			}
		}
	};

	// 消費後に行われる処理
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// A single successful consume ends with "RESULT"; a failure ends with its error
			// message.
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");

				Log.d(TAG, "Purchase successful.");

				result("RESULT");
			} else {
				errorAct(result.getAPI2ErrorMessage());
			}

			Log.d(TAG, "End consumption flow.");
		}
	};

	// 消費完了
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			Log.d(TAG, "Multiple consumption finished.");

			// index advances only on success so that purchases.get stays paired with its result.
			// The first failure ends the activity with that failure's message and stops the loop.
			int index = 0;
			boolean success = false;
			for (IabResult result : results) {
				if (result.isSuccess()) {
					success = true;
					Log.d(TAG, "Consumption finished. Purchase: " + purchases.get(index) + ", result: " + result);
					index++;
				} else {
					success = false;
					errorAct(result.getAPI2ErrorMessage());
					break;
				}
			}
			Log.d(TAG, "End consumption flow.");

			if (success) {
				result("RESULT");
			}

		}
	};

	/** 結果を返してアクティビティを終了する */
	public void result(String response) {
		finish(response);
	}

	public void okAct() {

	}


	/** 結果を設定して終了する */
	public void finish(String response) {
		// Resources are released before the result is set, so no timer tick or dialog outlives the
		// exit.
		free();

		sflag = END;
		// The result code is always RESULT_OK; success or failure is carried only by the "RESPONS"
		// string.
		Intent i = new Intent(getApplicationContext(), SyronorBillingBaseActivity.class);
		i.putExtra("RESPONS", response);
		setResult(RESULT_OK, i);
		// Calls the framework's no-argument finish, not this overload.
		this.finish();
	}

	/** Long型のタイムスタンプを日時文字列に変換 */
	public String long_date(long ldate) {
		String date;

		// Uses the default time zone. Calendar.MONTH is zero-based, hence the +1 below.
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(ldate);

		int year = cal.get(Calendar.YEAR);
		int mon = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		// Builds "year-MM-dd HH:mm:ss"; month index 2 at 9:07:03 gives "-03-" and "09:07:03".
		date = year + "-";
		date = date + tenCode(mon) + "-";
		date = date + tenCode(day) + " ";
		date = date + tenCode(hour) + ":";
		date = date + tenCode(min) + ":";
		date = date + tenCode(sec);

		Log.i(TAG, "long_date = " + date);

		return date;

	}

	/** ２文字化するメソッド */
	public String tenCode(int code) {
		String code_ten = "";
		// Pads single digits with a leading zero: 7 becomes "07", and 12 stays "12".
		if (code < 10) {
			code_ten = "0" + code;
		} else {
			code_ten = code + "";
		}
		return code_ten;
	}

	/** Handlerを継承した認証タイムアウト時間を算出するクラス */
	public class timer extends Handler {
		/**
		 * Counts one-second ticks for the life of the timer; pausing does not reset it.
		 */
		int timaCnt = 0;

		public void handleMessage(Message msg) {
			timaCnt++;
			// The check is strict, so timeOut first fires on the 31st tick, about 30 seconds of
			// resumed time after the first tick.
			if (timaCnt > 30) {
				timeOut();
			}
			if (this != null) {
				sleep(1000);
			}
		}

		public void sleep(long delayMills) {
			// Removing any queued tick first keeps at most one pending, so repeated resumes don't
			// speed up the countdown.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}

		public void stop() {
			// Cancels only the pending tick; timaCnt is kept.
			removeMessages(0);
		}
	}


}
