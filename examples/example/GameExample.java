/*
 * Walks the app through one session under Robolectric against the stub server, printing what each
 * screen or dialog shows rather than asserting it. AsyncTasks run inline on the calling thread,
 * and idle drains the main looper so posted callbacks land before the next step. next and signIn
 * turn the last startActivity request into a built activity, so each entry point must be followed
 * by them in the order the code under test starts screens. The stub server is stopped in a finally
 * block, so a failing step does not leave it running.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.ByteBuffer;
import java.util.Date;

import game.kemco.billing.SyronorBillingBaseActivity;
import jp.syronor.backup.CloudBackup;
import jp.syronor.backup.CloudBackupActivity;
import jp.syronor.backup.CloudBackupInterface;
import stubs.StubServer;
import syronor.execreate.dimensioncross.resources.R;
import syronor.support.kemcoeulalib.EulaActivity;
import syronor.support.lib.localNotification;

/**
 * Plays the game's part in Robolectric, with the stub server up: starts the app's launcher screen,
 * then calls the parts' entry points as the game does, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/** A plain stand-in for the game's activity. */
	public static class GameActivity extends Activity implements CloudBackupInterface {
		/**
		 * Only the length and the version are printed; a null saveData would throw a
		 * NullPointerException here.
		 */
		public void requestDownload(byte[] saveData, String savedataVersion) {
			System.out.println("game: downloaded " + saveData.length + " bytes, save-data version " + savedataVersion);
		}
		public void requestDownloadForUnity(ByteBuffer saveData, String savedataVersion) {
		}
		public void requestClearAllData() {
			System.out.println("game: clear all data");
		}
		public void onFinish() {
			System.out.println("game: backup screen closed");
		}
		public void requestDeviceChangeUpload() {
			System.out.println("game: device-change upload requested");
		}
	}

	/**
	 * Walks the view tree depth first and prints each TextView whose text is not empty. Buttons
	 * are TextView subclasses, so their labels print too, tagged with the class's simple name.
	 */
	static void print(String what, View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(what, ((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(what + ": " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen the last startActivity asked for, as the system would. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The screen's class is loaded by the name in the intent's component, so any screen the
		// code asks for can be built. setup takes the activity through create, start and resume.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Idling after setup lets whatever the new screen posted during creation or resume run
		// before the caller inspects it.
		idle();
		return screen;
	}

	static void showDialog(String what) {
		// Reads only the most recently shown dialog, so this must follow directly after the step
		// that shows it.
		print(what, ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Login prompt: the browser button opens the sign-in page, whose return carries the ID. */
	static void signIn(Activity prompt, String id) throws Exception {
		showDialog("backup");
		ShadowDialog.getLatestDialog().findViewById(jp.syronor.backup.R.id.cb_login_browser).performClick();
		// getNextStartedActivity removes the browser request here, so later next calls see only
		// requests made after it.
		System.out.println("backup: browser opens " + shadowOf(prompt).getNextStartedActivity().getDataString());
		// The return from the sign-in page is simulated by building the backup activity again with
		// a view intent on the backup scheme that carries the given ID.
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("syronorbackup://kemcoid=" + id));
		Robolectric.buildActivity(CloudBackupActivity.class, back).setup();
		idle();
	}

	@Test
	public void play() throws Exception {
		StubServer server = StubServer.start();
		// Runnable::run makes each AsyncTask run on the calling thread as soon as it is started,
		// so server replies are handled before the next line runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The launcher class comes from the manifest's launch intent rather than being named
			// in the code.
			Class<? extends Activity> launcherClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
			print("launcher", launcher.getWindow().getDecorView());

			GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
			EulaActivity.showEula(game);
			// showEula only asks for the EULA screen; the screen is built here from the request it
			// recorded on game.
			Activity eula = Robolectric.buildActivity(EulaActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
			print("EULA screen", eula.getWindow().getDecorView());
			WebView page = eula.findViewById(R.id.eula_webview);
			System.out.println("EULA screen: " + shadowOf(page).getLastLoadData().data.split("\n")[0]);

			localNotification.almOn(game, "Your stamina is full", 60 * 60 * 1000);
			AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
			// peekNextScheduledAlarm reads the alarm without removing it from the shadow's
			// schedule.
			System.out.println("notification alarm set for " + new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));

			// Cloud backup: init asks for a login; the sign-in page returns the player's ID.
			CloudBackup.init(game, game, "1");
			signIn(next(game), "PLAYER1");
			CloudBackup.startUploadNormalSave("level=12".getBytes(), game, game);
			// Each upload starts a screen, and next runs that screen before the following step.
			next(game);
			System.out.println("backup: normal save uploaded");
			CloudBackup.startUploadDeviceChangeSave("level=12".getBytes(), game, game);
			next(game);
			// On the new device: the login finds the device-change save and offers the download.
			CloudBackup.startLogin(game, game);
			signIn(next(game), "PLAYER1");
			next(game);
			showDialog("backup");
			// android.R.id.button1 is the latest dialog's positive button, which accepts the
			// offered download.
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			idle();
			CloudBackup.commitDownloadCompletion(game);
			idle();
			next(game);
			showDialog("backup");

			// Billing: the game opens the billing screen, which lists what the item-list server sells.
			game.startActivity(new Intent(game, SyronorBillingBaseActivity.class));
			ListView items = next(game).findViewById(R.id.list);
			// The billing list has a restore footer, and the adapter counts it too, so the loop
			// stops one short of getCount.
			for (int i = 0; i < items.getAdapter().getCount() - 1; i++) {
				System.out.println("billing: " + items.getAdapter().getItem(i));
			}
		} finally {
			server.stop();
		}
	}
}
