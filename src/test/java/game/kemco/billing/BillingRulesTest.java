/*
 * Billing rules checked against a plain Activity: how itemcodeGet reports each kind of server
 * reply, how SyronorInventory reads points, how dlItemCheck compares item lists, how savePreData
 * keeps its purchase record and notice history, and that Security accepts only a matching
 * signature. Before each itemcodeGet call, serve sets the reply it will receive.
 */
package game.kemco.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.AppCase;
import game.kemco.billing.common.http.itemcodeGet;
import game.kemco.billing.gplay.BillingV3Main;
import game.kemco.billing.gplay.inapp.SyronorInventory;
import game.kemco.billing.gplay.inapp.savePreData;
import game.kemco.billing.gplay.util.Security;

public class BillingRulesTest extends AppCase {

	private Activity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** What itemcodeGet hands on for the server's reply. */
	private List<String> itemList(String reply) throws Exception {
		serve(reply);
		final List<String> calls = new ArrayList<String>();
		new itemcodeGet(activity) {
			public void itemList(int size, String[] item, int[] price, int[] pointNum) {
				calls.add(size + " " + Arrays.toString(item) + " " + Arrays.toString(price) + " " + Arrays.toString(pointNum));
			}
			public void itemListError(String error) {
				calls.add(error);
			}
			public void itemPointList(int size, String[] sku, int[] price, int[] pointNum) {
				calls.add(size + " " + Arrays.toString(Arrays.copyOf(sku, size)) + " " + Arrays.toString(Arrays.copyOf(pointNum, size)));
			}
		}.listGet_start();
		// Runs any callbacks still queued on the main looper before calls is read.
		idle();
		return calls;
	}

	@Test
	public void itemListPacksPointItemsAndSkipsMalformedEntries() throws Exception {
		// For this reply, itemList gets four slots, with the malformed entry left as null and
		// zeros. itemPointList gets only a and d, the entries worth more than 0 points.
		assertEquals(Arrays.asList("4 [a, null, b, d] [100, 0, 200, 300] [10, 0, 0, 5]", "2 [a, d] [10, 5]"),
				itemList("a=100=10,bad,b=200=0,d=300=5"));
		// An "ERR" reply is passed through as the error, an empty reply is reported as
		// ACCESSERROR, and having no network is reported as NOTACCESS.
		assertEquals(Arrays.asList("ERR"), itemList("ERR"));
		assertEquals(Arrays.asList("ACCESSERROR"), itemList(""));
		offline();
		assertEquals(Arrays.asList("NOTACCESS"), itemList("a=100=10"));
	}

	@Test
	public void inventoryReadsConsumablesByPoints() {
		// "bad" has only one field and "x=y=1" has a non-numeric price, so only p and u remain, in
		// reply order.
		SyronorInventory inventory = new SyronorInventory("p=120=100,u=360=0,bad,x=y=1");
		assertArrayEquals(new String[]{"p", "u"}, inventory.getAllItems());
		assertArrayEquals(new String[]{"p"}, inventory.getConsumableItems());
		assertEquals(100, inventory.getConsumablePoint("p"));
		assertFalse(inventory.isConsumable("u"));
		assertFalse(inventory.exists("bad"));
		assertTrue(new SyronorInventory("ERR").isEmpty());
	}

	@Test
	public void dlItemCheckTellsWhetherEveryItemIsHeld() {
		BillingV3Main main = new BillingV3Main(activity, "");
		// True when every item in the second list is in the first. An empty second list passes,
		// and an empty first list fails against a non-empty second one.
		assertTrue(main.dlItemCheck("a,b", "b"));
		assertTrue(main.dlItemCheck("a", ""));
		assertFalse(main.dlItemCheck("a,b", "b,c"));
		assertFalse(main.dlItemCheck("", "a"));
	}

	@Test
	public void purchaseRecordKeepsItsListsAlignedAndTwentyNotices() {
		savePreData record = new savePreData(activity, "record");
		// savBackup appends to three comma lists that stay aligned by index: the item, the time
		// and the notice.
		record.savBackup("coin=100", "2026-12-01 10:00:00", "n1");
		record.savBackup("sword", "2026-12-02 10:00:00", "n2");
		assertEquals("coin=100,sword", record.resBackup());
		assertEquals("2026-12-01 10:00:00,2026-12-02 10:00:00", record.resData());
		assertEquals("n1,n2", record.resNotify());
		record.savBackClear();
		assertEquals("", record.resBackup() + record.resData() + record.resNotify());

		// Adding n3 to n21 to the n1 and n2 from savBackup makes 21 notices. Only the newest 20
		// are kept, so n1 is dropped and n2 comes first. NotifyChack is false for a notice already
		// seen and true for a new one.
		for (int i = 3; i <= 21; i++) record.savNotify("n" + i);
		String[] notices = record.resOldnotify().split(",");
		assertEquals(20, notices.length);
		assertEquals("n2", notices[0]);
		assertFalse(record.NotifyChack("n21"));
		assertTrue(record.NotifyChack("n99"));
	}

	@Test
	public void securityAcceptsOnlyAValidSignature() throws Exception {
		// A fresh RSA key pair on each run; the public key is base64 encoded in the X.509 form
		// that verifyPurchase decodes.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		String data = "{\"productId\":\"unlock_all\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

		assertTrue(Security.verifyPurchase(key, data, signature));
		// Altered data, a null key or an empty signature each makes verification fail.
		assertFalse(Security.verifyPurchase(key, data.replace("unlock", "lock"), signature));
		assertFalse(Security.verifyPurchase(null, data, signature));
		assertFalse(Security.verifyPurchase(key, data, ""));
	}
}
