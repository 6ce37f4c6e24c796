/*
 * Exercises the EULA flow through FullscreenActivity's launcher screen and EulaActivity under
 * Robolectric. The launcher's content is used as a row of views picked by position: child 0
 * fetches the EULA, child 1 shows it, and child 2 displays the agreed version. A fetched version
 * newer than the stored one makes the show button open an AlertDialog with agree, decline and
 * check buttons; agreeing stores that version. EulaActivity renders the section matching the
 * default locale in a WebView and starts the caller again when closed.
 */
package syronor.support.kemcoeulalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import app.AppCase;
import syronor.execreate.dimensioncross.resources.R;
import stubs.StubServer;

public class EulaTest extends AppCase {

	/** A caller whose package holds no EULA asset. */
	public static class NoAssetActivity extends Activity {
		@Override
		public AssetManager getAssets() {
			return Resources.getSystem().getAssets();
		}
	}

	private FullscreenActivity launcher;

	private ViewGroup screen() {
		// The launcher's layout root is the first child of the content frame; its children are the
		// buttons and label pressed by index.
		return (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void press(int button) {
		screen().getChildAt(button).performClick();
		idle();
	}

	private AlertDialog dialogAfterShowPressed() {
		// Resetting first makes getLatestAlertDialog return null when pressing show opens nothing,
		// instead of a dialog left from earlier.
		ShadowAlertDialog.reset();
		press(1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EulaActivity openEula(Activity caller) throws Exception {
		// showEula only asks the caller to start EulaActivity; startNext brings that screen up.
		EulaActivity.showEula(caller);
		return startNext(caller, EulaActivity.class);
	}

	private static String shown(EulaActivity eula) {
		// Reads the HTML last loaded into the WebView, which is the text the screen shows.
		return shadowOf((WebView) eula.findViewById(R.id.eula_webview)).getLastLoadData().data;
	}

	@Test
	public void fetchThenAgreeStoresTheNewVersion() {
		launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		assertNull("nothing fetched yet", dialogAfterShowPressed());

		press(0);
		assertTrue(EulaActivity.getEulaString(launcher).contains("EULA version " + StubServer.EULA_VERSION));
		AlertDialog dialog = dialogAfterShowPressed();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(StubServer.EULA_VERSION, EulaActivity.getEulaVer(launcher));
		assertEquals(StubServer.EULA_VERSION, ((TextView) screen().getChildAt(2)).getText().toString());

		// The agreed version is no longer newer.
		launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		press(0);
		assertNull(dialogAfterShowPressed());
	}

	@Test
	public void declineKeepsTheVersionAndCheckOpensTheEulaScreen() {
		launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		press(0);
		dialogAfterShowPressed().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Declining leaves no version stored, so the dialog is offered again and its neutral
		// button opens the EULA screen.
		assertEquals("", EulaActivity.getEulaVer(launcher));

		dialogAfterShowPressed().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(EulaActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eulaScreenShowsTheLanguageSectionAndReturns() throws Exception {
		launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		EulaActivity eula = openEula(launcher);
		// Under the default locale only the English section of the text is shown.
		assertTrue(shown(eula).contains("End User License Agreement"));
		assertFalse(shown(eula).contains("使用許諾契約書"));

		eula.findViewById(R.id.eula_bt_close).performClick();
		Intent back = shadowOf(eula).getNextStartedActivity();
		assertEquals(FullscreenActivity.class.getName(), back.getComponent().getClassName());
		// Closing starts the caller with CLEAR_TOP but without NO_HISTORY, then finishes the EULA
		// screen.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("the caller stays in history", 0, back.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
		assertTrue(eula.isFinishing());
	}

	@Test
	public void sectionFollowsTheLocaleAndStoredTextWins() throws Exception {
		launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		Locale locale = Locale.getDefault();
		// The default locale is switched for this test and restored in finally so later tests keep
		// the original.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertTrue(shown(openEula(launcher)).contains("使用許諾契約書</TITLE>"));
			press(0);
			EulaActivity eula = openEula(launcher);
			// After a fetch, the fetched text replaces the bundled one, and it carries the fetched
			// version number.
			assertTrue(shown(eula).contains("使用許諾契約書 第" + StubServer.EULA_VERSION + "版"));
			assertEquals("閉じる", ((Button) eula.findViewById(R.id.eula_bt_close)).getText().toString());
			// The back key is consumed and finishes the EULA screen.
			assertTrue(eula.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertTrue(eula.isFinishing());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aFailedFetchOffersNothing() throws Exception {
		launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		// With the fetch answered by a 500, nothing is stored as newer, so show opens no dialog.
		serve(500, "");
		press(0);
		assertNull(dialogAfterShowPressed());
	}

	@Test
	public void noEulaTextOpensNothing() {
		Activity caller = Robolectric.buildActivity(NoAssetActivity.class).setup().get();
		EulaActivity.showEula(caller);
		assertNull(shadowOf(caller).getNextStartedActivity());
	}

	@Test
	public void backAsksBeforeFinishing() {
		launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		// Back on the launcher is consumed and only asks; the screen finishes once the positive
		// button is pressed.
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(launcher.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(launcher.isFinishing());
	}
}
