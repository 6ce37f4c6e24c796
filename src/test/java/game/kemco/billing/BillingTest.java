/*
 * End-to-end billing tests. Each opens the billing screen against the stub server, builds the
 * purchase screen it requested, and feeds that screen's answer back. Pausing and resuming then
 * brings the billing screen back, so that the observer reads what the purchase screen recorded.
 * IabHelper.ownedPurchases is static and is emptied after each test, so owned purchases do not
 * carry into the next test.
 */
package game.kemco.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.AppCase;
import game.kemco.billing.gplay.inapp.savePreData;
import game.kemco.billing.gplay.inapp.syronorBillingV3Act;
import game.kemco.billing.gplay.util.IabHelper;
import game.kemco.billing.gplay.util.Purchase;

public class BillingTest extends AppCase {

	private ActivityController<SyronorBillingBaseActivity> controller;
	private SyronorBillingBaseActivity billing;

	@After
	public void emptyTheStore() {
		IabHelper.ownedPurchases.clear();
	}

	private void openBillingScreen() {
		controller = Robolectric.buildActivity(SyronorBillingBaseActivity.class).setup();
		billing = controller.get();
		idle();
	}

	private ListView list() {
		return billing.findViewById(R.id.list);
	}

	private void restore() {
		// With a footer, the list's adapter is a HeaderViewListAdapter, and its last position is
		// the restore button; that view is fetched and clicked.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list().getAdapter();
		adapter.getView(adapter.getCount() - 1, null, list()).performClick();
	}

	/** Runs the purchase screen that the billing screen opened, and returns its answer. */
	private String runPurchaseScreen() {
		// getNextStartedActivity removes the request, so each started purchase screen can be run
		// only once.
		Intent request = shadowOf(billing).getNextStartedActivity();
		syronorBillingV3Act purchase = Robolectric.buildActivity(syronorBillingV3Act.class, request).setup().get();
		idle();
		// The purchase screen must finish during its setup and idle, leaving its answer in the
		// result intent under RESPONS.
		assertTrue(purchase.isFinishing());
		Intent answer = shadowOf(purchase).getResultIntent();
		// receiveResult delivers the answer to the billing screen's onActivityResult, as the
		// system would.
		shadowOf(billing).receiveResult(request, Activity.RESULT_OK, answer);
		return answer.getStringExtra("RESPONS");
	}

	/** The billing screen comes back to the front. */
	private void resume() {
		// Pausing and then resuming brings the billing screen back to the front, where it reads
		// what the purchase screen recorded.
		controller.pause().resume();
		idle();
	}

	private String errorShown() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void catalogueListsWhatTheServerSells() {
		openBillingScreen();
		List<String> unavailable = new ArrayList<String>();
		for (SyronorSku sku : billing.skuList) {
			if (!sku.isAvailable) unavailable.add(sku.itemCode);
		}
		// Against the stub catalogue only costume_set is unavailable, so 3 item rows remain once
		// the footer is subtracted.
		assertEquals("[costume_set]", unavailable.toString());
		assertEquals(3, list().getAdapter().getCount() - 1);
		assertEquals("100 Points  120  100 points", list().getAdapter().getItem(0));
		assertEquals("Unlock All  360", list().getAdapter().getItem(2));
	}

	@Test
	public void failedLoadShowsTheErrorAndCloses() {
		offline();
		openBillingScreen();
		// Offline, the catalogue load fails. The error's OK button, pressed next, ends the screen.
		assertEquals(billing.getString(R.string.kbt_error_failed_itemdata), errorShown());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(billing.isFinishing());
	}

	@Test
	public void unpaidPurchaseEndsInNotPay() {
		openBillingScreen();
		list().performItemClick(null, 0, 0);
		// The second tap comes while the first purchase is still pending. The assertion below that
		// the purchase screen was opened only once shows this tap is ignored.
		list().performItemClick(null, 0, 0);
		// peek leaves the request in place for runPurchaseScreen to take.
		Intent request = shadowOf(billing).peekNextStartedActivityForResult().intent;
		assertEquals("point100", request.getStringExtra("SYRONOR_ITEM_ID"));
		assertEquals("NOTPAY", runPurchaseScreen());
		assertNull("opened once", shadowOf(billing).getNextStartedActivity());

		resume();
		// The NOTPAY error appears only after the resume, not when the answer arrives.
		assertEquals("NOTPAY", errorShown());
		assertFalse(billing.isFinishing());
	}

	@Test
	public void ownedPurchaseWithoutValidSignatureFailsVerification() {
		// This stored signature does not verify against the app's key, so the purchase screen
		// reports a failed verification.
		IabHelper.ownedPurchases.put("unlock_all", new Purchase("unlock_all", 0, "{\"productId\":\"unlock_all\"}", "c2lnbmF0dXJl"));
		openBillingScreen();
		// Position 1 of the shown list is unlock_all, because unavailable items are left out of
		// the rows.
		list().performItemClick(null, 1, 1);
		assertEquals("SYRONOR_SERVER_VERIFICATION_FAILED", runPurchaseScreen());
		resume();
		assertEquals("NOTPAY", errorShown());
	}

	@Test
	public void restoreGrantsWhatAVerifiedPurchaseRecorded() {
		openBillingScreen();
		restore();
		assertEquals("RESULT", runPurchaseScreen());
		// What the purchase screen records for verified purchases.
		savePreData record = new savePreData(billing, billing.getPackageName());
		// Records written after the purchase screen returns but before the resume are what the
		// grant reads. The 100 and 550 points add up to the 650 shown in the toast, and unlock_all
		// goes to the unlocked items.
		record.savBackup("point100=100", "2026-12-01 10:00:00", "");
		record.savBackup("unlock_all", "2026-12-01 10:00:01", "");
		record.savBackup("point500=550", "2026-12-01 10:00:02", "");
		resume();

		assertEquals(billing.getString(R.string.kb_purchase_thanks) + "650 points " + billing.getString(R.string.kb_add_point),
				ShadowToast.getTextOfLatestToast());
		assertEquals("unlock_all", record.getUnlockedItems());
		// After granting, the record is emptied and the screen finishes with RESULT_OK.
		assertEquals("", record.resBackup());
		assertTrue(billing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());

		// The same item restored again grants nothing.
		openBillingScreen();
		restore();
		runPurchaseScreen();
		// unlock_all is already unlocked, so restoring it again grants nothing and the flow ends
		// in NOTPAY.
		record.savBackup("unlock_all", "2026-12-01 10:00:01", "");
		resume();
		assertEquals("NOTPAY", errorShown());
	}

	@Test
	public void purchaseScreenLimits() {
		openBillingScreen();
		// A no-op executor means the purchase screen's background tasks never run, so only its
		// timer can end it.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		list().performItemClick(null, 0, 0);
		Intent request = shadowOf(billing).getNextStartedActivity();
		syronorBillingV3Act purchase = Robolectric.buildActivity(syronorBillingV3Act.class, request).setup().get();
		// The screen is still open after 29 seconds but has timed out by 31, so its limit lies
		// between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(purchase.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("TIMEOUT", shadowOf(purchase).getResultIntent().getStringExtra("RESPONS"));

		// An empty item id makes a restore request, and the same time limit ends it with NOTPAY
		// instead of TIMEOUT.
		Intent restore = new Intent(request).putExtra("SYRONOR_ITEM_ID", "");
		purchase = Robolectric.buildActivity(syronorBillingV3Act.class, restore).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("NOTPAY", shadowOf(purchase).getResultIntent().getStringExtra("RESPONS"));
	}

	@Test
	public void purchaseScreenOfflineOrWithoutCatalogue() throws Exception {
		Intent request = new Intent(context(), syronorBillingV3Act.class).putExtra("SYRONOR_ITEM_ID", "point100");
		// The purchase screen passes a catalogue error reply through as its answer; with no
		// network, it answers NOTACCESS.
		serve("ERR");
		syronorBillingV3Act purchase = Robolectric.buildActivity(syronorBillingV3Act.class, request).setup().get();
		idle();
		assertEquals("ERR", shadowOf(purchase).getResultIntent().getStringExtra("RESPONS"));

		offline();
		purchase = Robolectric.buildActivity(syronorBillingV3Act.class, request).setup().get();
		idle();
		assertEquals("NOTACCESS", shadowOf(purchase).getResultIntent().getStringExtra("RESPONS"));
	}

	@Test
	public void longDatePadsEachField() {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(2026, java.util.Calendar.JANUARY, 5, 7, 8, 9);
		// long_date zero-pads every field to the form yyyy-MM-dd HH:mm:ss. Calendar months count
		// from 0, yet the month prints as 01.
		assertEquals("2026-01-05 07:08:09", new syronorBillingV3Act().long_date(cal.getTimeInMillis()));
	}
}
