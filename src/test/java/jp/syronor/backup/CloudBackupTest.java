/*
 * Drives the cloud backup flow under Robolectric: each test calls a static CloudBackup entry point
 * from a plain host activity, takes the CloudBackupActivity that call started, and works the
 * dialog fragment on top of it. The Game recorder collects every callback the backup code makes,
 * so most assertions compare its call list. Login ID, login time, save-data version and flow state
 * sit in CloudBackup's per-context storage, which tests set directly through its static setters.
 * The helpers share the activity and game fields built before each test, and they idle the main
 * looper after each step so queued fragment transactions and callbacks have run before anything is
 * read.
 */
package jp.syronor.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.AppCase;

public class CloudBackupTest extends AppCase {

	/** The game's side: records each callback. */
	static class Game implements CloudBackupInterface {
		/**
		 * Callbacks in arrival order, as short strings such as "download 5" or "unity 18 5"; tests
		 * compare its toString, e.g. "[finish, clear]".
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * Last array passed to requestDownload; it stays null when no download reached the game,
		 * which the failure tests assert.
		 */
		byte[] downloaded;

		public void requestDownload(byte[] saveData, String savedataVersion) {
			downloaded = saveData;
			calls.add("download " + savedataVersion);
		}
		/**
		 * Only the buffer's capacity is recorded, so a test can check that the byte count matches
		 * SAVE.length, not the contents.
		 */
		public void requestDownloadForUnity(ByteBuffer saveData, String savedataVersion) {
			calls.add("unity " + saveData.capacity() + " " + savedataVersion);
		}
		public void requestClearAllData() {
			calls.add("clear");
		}
		public void onFinish() {
			calls.add("finish");
		}
		public void requestDeviceChangeUpload() {
			calls.add("device change upload");
		}
	}

	/**
	 * Eighteen ASCII characters, so SAVE.length is 18 and the Unity callback for it records "unity
	 * 18 <version>".
	 */
	private static final byte[] SAVE = "level=12;gold=3400".getBytes();

	private Activity activity;
	private Game game;

	/**
	 * A fresh host and recorder for each test keep call lists from carrying over between tests.
	 */
	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		game = new Game();
	}

	/**
	 * The entry points only ask the host to start CloudBackupActivity; this takes that started
	 * screen and idles so its first dialog is already shown.
	 */
	private CloudBackupActivity backupScreen() throws Exception {
		CloudBackupActivity screen = startNext(activity, CloudBackupActivity.class);
		idle();
		return screen;
	}

	/** The dialog fragment on top of the screen. */
	private static DialogFragment top(CloudBackupActivity screen) {
		// Idling first makes sure a dialog added by a pending transaction is in the list; the last
		// fragment is taken as the top one, and anything other than a DialogFragment there fails
		// the cast.
		idle();
		List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
		return (DialogFragment) fragments.get(fragments.size() - 1);
	}

	private static AlertDialog dialog(CloudBackupActivity screen) {
		return (AlertDialog) top(screen).getDialog();
	}

	private static String message(CloudBackupActivity screen) {
		// The message is read through the shadow, since AlertDialog itself offers no getter for
		// it.
		return shadowOf(dialog(screen)).getMessage().toString();
	}

	private static void press(CloudBackupActivity screen, int button) {
		// The button is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL;
		// idling after the click lets the handler's follow-up work run before the caller checks
		// it.
		dialog(screen).getButton(button).performClick();
		idle();
	}

	/**
	 * Logs in without the browser round trip: storing the ID and stamping the time as now keeps
	 * isLogin true for the available period.
	 */
	private static void logIn(String id) {
		CloudBackup.setSyronorID(context(), id);
		CloudBackup.setLoginTime(context(), System.currentTimeMillis());
	}

	/** The sign-in page's return, resolved through the manifest. */
	private CloudBackupActivity signInReturns(String id) {
		// This is the URI the sign-in page returns with; resolving it checks that the manifest
		// routes the scheme to CloudBackupActivity, so a broken intent filter fails here.
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("syronorbackup://kemcoid=" + id));
		assertEquals(CloudBackupActivity.class.getName(),
				context().getPackageManager().resolveActivity(back, 0).activityInfo.name);
		// Built straight from the returning intent, because the browser, not the host activity,
		// starts this screen.
		CloudBackupActivity screen = Robolectric.buildActivity(CloudBackupActivity.class, back).setup().get();
		idle();
		return screen;
	}

	/** The logged-in menu, with its item chosen. */
	private CloudBackupActivity loggedInMenu(int item) throws Exception {
		// With a stored login, startLogin opens a menu, and the item is chosen by position: the
		// tests use 0 for the upload confirmation and 1 for logout.
		CloudBackup.startLogin(activity, game);
		CloudBackupActivity screen = backupScreen();
		shadowOf((AlertDialog) top(screen).getDialog()).clickOnItem(item);
		idle();
		return screen;
	}

	private CloudBackupActivity upload(byte[] data, boolean deviceChange) throws Exception {
		if (deviceChange) {
			CloudBackup.startUploadDeviceChangeSave(data, activity, game);
		} else {
			CloudBackup.startUploadNormalSave(data, activity, game);
		}
		return backupScreen();
	}

	private int[] serverCheck(boolean deviceChange) {
		// Returns {number, result as 1 or 0}; the array starts at {-2, 0}, so a callback that
		// never ran shows as -2. The tests read the number as the count of stored normal saves:
		// two uploads give 2.
		final int[] answer = {-2, 0};
		CloudBackup.CheckServerSaveCallback callback = new CloudBackup.CheckServerSaveCallback() {
			void callback(boolean result, int number, CloudBackup.ServerResponseDeviceChange response) {
				answer[0] = number;
				answer[1] = result ? 1 : 0;
			}
		};
		if (deviceChange) CloudBackup.checkDeviceChangeSave(activity, callback);
		else CloudBackup.checkNormalSave(activity, callback);
		// The check answers asynchronously, so the callback has filled the array only after this
		// idle.
		idle();
		return answer;
	}

	@Test
	public void initStoresTheVersionAndOffersASkippableLogin() throws Exception {
		CloudBackup.init(activity, game, "7");
		assertEquals("7", CloudBackup.getSaveDataVersion(context()));
		CloudBackupActivity screen = backupScreen();
		LoginFragment prompt = (LoginFragment) top(screen);
		CheckBox never = prompt.getDialog().findViewById(R.id.cb_never_checkbox);
		never.setChecked(true);
		prompt.getDialog().findViewById(R.id.cb_login_skip).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertEquals("[finish]", game.calls.toString());

		CloudBackup.init(activity, game, "7");
		assertNull("skipped for good", shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void skipWithoutNeverAskAsksAgain() throws Exception {
		CloudBackup.init(activity, game, "1");
		LoginFragment prompt = (LoginFragment) top(backupScreen());
		prompt.getDialog().findViewById(R.id.cb_login_skip).performClick();
		CloudBackup.init(activity, game, "1");
		assertEquals("LOGIN", shadowOf(activity).getNextStartedActivity().getStringExtra("MODE"));
	}

	@Test
	public void signInLogsInAndClosesWhenTheServerHoldsNothing() throws Exception {
		CloudBackup.startLogin(activity, game);
		CloudBackupActivity screen = backupScreen();
		((LoginFragment) top(screen)).getDialog().findViewById(R.id.cb_login_browser).performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.login.example/id/jump.php?p_name=" + context().getPackageName() + "&lang=en",
				browser.getDataString());
		assertTrue(screen.isFinishing());

		CloudBackupActivity back = signInReturns("PLAYER1");
		assertEquals("PLAYER1", CloudBackup.getSyronorID(context()));
		assertTrue(CloudBackup.isLogin(context()));
		assertTrue(back.isFinishing());
	}

	@Test
	public void signInWithNormalSavesAsksAndNoLogsOut() throws Exception {
		logIn("PLAYER1");
		upload(SAVE, false);
		upload(SAVE, false);
		assertEquals(2, serverCheck(false)[0]);

		// Sets the state a real trip to the sign-in page leaves behind, so the returning intent is
		// handled as a sign-in that checks the server.
		CloudBackup.setState(context(), CloudBackup.STATE_BROWSER);
		CloudBackupActivity screen = signInReturns("PLAYER1");
		assertEquals(context().getString(R.string.cb_login_normal_save_body), message(screen));
		// Declining the normal-save question logs the player out again rather than keeping the new
		// login.
		press(screen, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(CloudBackup.isLogin(context()));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signInWithDeviceChangeSaveDownloadsIt() throws Exception {
		CloudBackup.setSaveDataVersion(context(), "5");
		logIn("PLAYER1");
		// A device-change upload finishes, asks the game to clear its data, and logs out, in that
		// order.
		upload(SAVE, true);
		assertEquals("[finish, clear]", game.calls.toString());
		assertFalse("a device-change upload logs out", CloudBackup.isLogin(context()));
		game.calls.clear();

		CloudBackup.setState(context(), CloudBackup.STATE_BROWSER);
		signInReturns("PLAYER1");
		// Finding a device-change save, the sign-in starts a confirmation screen that carries the
		// uploading device's name.
		CloudBackupActivity confirm = startNext(activity, CloudBackupActivity.class);
		assertEquals("robolectric", confirm.getIntent().getStringExtra("DEVICE_NAME"));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(SAVE, game.downloaded);
		// The same 18 bytes reach the game twice, as an array and as a buffer, both tagged with
		// version 5 set at the top of the test.
		assertEquals("[finish, download 5, unity " + SAVE.length + " 5]", game.calls.toString());

		// Committing shows the completion message, and afterwards the device-change check reports
		// 0, so the stored save is no longer offered.
		CloudBackup.commitDownloadCompletion(activity);
		idle();
		assertEquals(context().getString(R.string.cb_complete_download_body), message(backupScreen()));
		assertEquals("committed", 0, serverCheck(true)[1]);
		CloudBackup.commitUploadCompletion(activity);
		assertEquals(context().getString(R.string.cb_complete_upload_body), message(backupScreen()));
	}

	@Test
	public void loggedInMenuRequestsAnUploadOrLogsOut() throws Exception {
		logIn("PLAYER1");
		CloudBackupActivity screen = loggedInMenu(0);
		// Item 0 asks for upload confirmation; with no device-change save stored, the plain prompt
		// appears and confirmRewrite stays false.
		assertEquals(context().getString(R.string.cb_confirm_upload), message(screen));
		press(screen, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[finish, device change upload]", game.calls.toString());
		assertFalse(CloudBackup.confirmRewrite);

		screen = loggedInMenu(1);
		// Declining logout only closes the screen; the login survives until the positive button is
		// pressed.
		press(screen, AlertDialog.BUTTON_NEGATIVE);
		assertTrue("declined", screen.isFinishing() && CloudBackup.isLogin(context()));
		screen = loggedInMenu(1);
		press(screen, AlertDialog.BUTTON_POSITIVE);
		assertFalse(CloudBackup.isLogin(context()));
	}

	@Test
	public void uploadOverAStoredDeviceChangeSaveNeedsTheRewrite() throws Exception {
		logIn("PLAYER1");
		upload(SAVE, true);
		logIn("PLAYER1");
		// A second device-change upload while one is already stored ends in the server error
		// message.
		assertEquals("change over a stored one: 9999", context().getString(R.string.cb_server), message(upload(SAVE, true)));

		CloudBackupActivity screen = loggedInMenu(0);
		// The menu now asks to overwrite; confirming sets confirmRewrite, and the next upload from
		// a file replaces the stored save, shown by downloading it back.
		assertEquals(context().getString(R.string.cb_confirm_upload_rewrite), message(screen));
		press(screen, AlertDialog.BUTTON_POSITIVE);
		assertTrue(CloudBackup.confirmRewrite);

		byte[] newer = "level=13".getBytes();
		File file = File.createTempFile("save", ".dat");
		Files.write(file.toPath(), newer);
		CloudBackup.startUploadDeviceChangeSave(file, activity, game);
		assertTrue(backupScreen().isFinishing());
		assertArrayEquals(newer, HttpUtil.queryStream(
				"https://backup.example/cloud_backup/save_download.php?kemcoid=PLAYER1&load_type=download", null).byteArrayBody);
	}

	@Test
	public void normalUploadFromAFileIsStoredAndCloses() throws Exception {
		logIn("PLAYER2");
		File file = File.createTempFile("save", ".dat");
		Files.write(file.toPath(), SAVE);
		CloudBackup.startUploadNormalSave(file, activity, game);
		assertTrue(backupScreen().isFinishing());
		assertEquals(1, serverCheck(false)[0]);
		assertEquals("[finish]", game.calls.toString());
	}

	@Test
	public void uploadWhenLoggedOutOrAnsweredWrongShowsAnError() throws Exception {
		// Uploading without a login shows the not-logged-in message before any server call.
		CloudBackup.startUploadNormalSave(SAVE, activity, game);
		assertEquals(context().getString(R.string.cb_not_login), message(backupScreen()));

		// With the server's reply set by serve("beef"), a logged-in upload fails its check and
		// shows the server error.
		serve("beef");
		logIn("PLAYER1");
		CloudBackup.startUploadNormalSave(SAVE, activity, game);
		assertEquals("md5 mismatch", context().getString(R.string.cb_server), message(backupScreen()));
	}

	@Test
	public void loginStatusAndAlert() throws Exception {
		// The status screen shows one of two messages depending on login; the alert screen shows
		// the caller's body, and its negative button closes it.
		CloudBackup.startShowLoginStatus(activity, game);
		assertEquals(context().getString(R.string.cb_show_not_login), message(backupScreen()));
		logIn("PLAYER1");
		CloudBackup.startShowLoginStatus(activity, game);
		assertEquals(context().getString(R.string.cb_show_login), message(backupScreen()));

		CloudBackup.startShowAlert(activity, "Title", "Body");
		CloudBackupActivity screen = backupScreen();
		assertEquals("Body", message(screen));
		press(screen, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void downloadAnsweredZeroOrFailingShowsAnError() throws Exception {
		logIn("PLAYER1");
		upload(SAVE, true);
		logIn("PLAYER1");
		// A response parsed from "0" has fewer than five fields, so the download screen gets no
		// device name extra.
		CloudBackup.startDownload(activity, game, CloudBackup.ServerResponseDeviceChange.parse("0"));
		CloudBackupActivity screen = backupScreen();
		assertFalse("fewer than five fields: no device name", screen.getIntent().hasExtra("DEVICE_NAME"));
		// The check passes, then the download itself fails.
		String stub = System.getProperty("stubs.port");
		CloudBackup.download(screen);
		// The download request runs only on the following idle, so the reply set here is the one
		// it receives.
		serve(500, "");
		idle();
		assertEquals("a failed download hands over nothing", context().getString(R.string.cb_server), message(screen));
		assertNull(game.downloaded);

		System.setProperty("stubs.port", stub);
		CloudBackup.download(screen);
		// Another device takes the save between the check and the download.
		HttpUtil.query("GET", "https://backup.example/cloud_backup/save_download.php?kemcoid=PLAYER1&load_type=commit", null, null, null);
		idle();
		assertEquals(context().getString(R.string.cb_no_device_change_data), message(screen));
		assertNull(game.downloaded);
	}

	@Test
	public void cancellingTheLoginPromptOnAnotherHostLeavesItOpen() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Hosted by a plain FragmentActivity, cancelling the prompt leaves the host running.
		LoginFragment prompt = LoginFragment.dialog(true);
		prompt.show(host.getSupportFragmentManager(), null);
		idle();
		prompt.getDialog().cancel();
		idle();
		assertFalse(host.isFinishing());
	}

	@Test
	public void loginExpiresAndEachCheckRefreshesIt() {
		CloudBackup.setSyronorID(context(), "PLAYER1");
		long period = CloudBackup.getAvailablePeriodInMills(context());
		// One second past the period counts as logged out; sixty seconds inside it counts as
		// logged in.
		CloudBackup.setLoginTime(context(), System.currentTimeMillis() - period - 1000);
		assertFalse(CloudBackup.isLogin(context()));
		CloudBackup.setLoginTime(context(), System.currentTimeMillis() - period + 60000);
		assertTrue(CloudBackup.isLogin(context()));
		// The stored time was now − period + 60000, which passes this check only for a period
		// under two minutes, so a pass means isLogin rewrote the login time to about now.
		assertTrue(CloudBackup.getLoginTime(context()) > System.currentTimeMillis() - 60000);
	}

	@Test
	public void offlineShowsTheErrorAndANormalUploadJustCloses() throws Exception {
		// Offline, the status screen shows the offline message, while a normal upload simply
		// closes with no dialog.
		offline();
		CloudBackup.startShowLoginStatus(activity, game);
		assertEquals(context().getString(R.string.cb_offline), message(backupScreen()));
		CloudBackup.startUploadNormalSave(SAVE, activity, game);
		assertTrue(backupScreen().isFinishing());
	}
}
