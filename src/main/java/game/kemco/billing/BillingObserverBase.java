package game.kemco.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import game.kemco.billing.gplay.inapp.savePreData;

import java.util.UUID;

/**
 * Drives the billing flow for the billing screen.
 */
public abstract class BillingObserverBase {
	protected static final String TAG = "SyronorBilling";

	/** The item codes of the last grant, kept in the package's savePreData preferences. */
	private static final String DL_RESPONSE = "SYRONOR_DL_RESPONSE";

	protected final SyronorBillingBaseActivity activity;

	public BillingObserverBase(SyronorBillingBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * The device's purchase UUID, made on first use and saved.
	 */
	protected String getPurchaseID(Activity act) {
		savePreData save = new savePreData(act, act.getPackageName());
		String purchaseID = save.resUuid();
		if (purchaseID.equals("")) {
			purchaseID = UUID.randomUUID().toString();
			save.savUuid(purchaseID);
		}
		return purchaseID;
	}

	private SharedPreferences preferences() {
		return activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
	}

	protected String getDlResponse() {
		return preferences().getString(DL_RESPONSE, "");
	}

	protected void saveDlResponse(String dlResponse) {
		preferences().edit().putString(DL_RESPONSE, dlResponse).commit();
	}

	public abstract void initializeBilling();

	public abstract void startBilling(String itemCode);

	public abstract void startRestore();

	public abstract void onResume();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
