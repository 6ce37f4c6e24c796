package game.kemco.billing.teikoku;

import android.app.Activity;

import game.kemco.billing.gplay.BillingV3Main;

/**
 * The billing flow on the V3 purchase screen. start_Billing opens the purchase screen once; when
 * the billing screen resumes after it, payInfo reads what the purchase screen recorded and ends in
 * item_Get or notBilling.
 */
public class BillingMain_kemco extends BillingV3Main {

	/** False while the purchase screen is open and its record not yet read. */
	public boolean http_flag = true;

	public BillingMain_kemco(Activity act, String dlResponse, String purchaseID) {
		super(act, dlResponse);
	}

	@Override
	public void start_Billing(String item) {
		if (!http_flag) return;
		// BillingV3Main.start_Billing opens the purchase screen through payInfo while http_flag is
		// still true.
		super.start_Billing(item);
		http_flag = false;
	}

	@Override
	public void payInfo() {
		if (http_flag) {
			super.payInfo();
		} else {
			http_flag = true;
			pay_result();
		}
	}
}
