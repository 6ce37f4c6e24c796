/*
 * Base class for the Robolectric tests. Each test gets a fresh stub server and inline AsyncTask
 * execution, and can swap in a one-reply server with serve. The helpers idle the main looper,
 * remove the network and build the activity that was last requested.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;

import stubs.StubServer;

/** The app in Robolectric with the stub server up; background work runs as it is started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected StubServer server;
	/**
	 * At most one such server runs at a time, and stopServer stops it after each test.
	 */
	private HttpServer other;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
		if (other != null) other.stop(0);
	}

	protected void serve(String body) throws IOException {
		serve(200, body);
	}

	/** Points the code's servers at one that answers every request with status and body. */
	protected void serve(int status, String body) throws IOException {
		// Any earlier reply server is stopped first, so only the latest reply is ever served.
		if (other != null) other.stop(0);
		// Port 0 lets the system pick a free port. That port is then published in the stubs.port
		// system property.
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		other.start();
		System.setProperty("stubs.port", String.valueOf(other.getAddress().getPort()));
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void offline() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the app sees no connection; tests call this before the step
		// that is expected to fail.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Starts the activity that the last startActivity asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The main looper is idled before the new activity is built, which is the reverse of
		// GameExample.next, where it is idled afterwards.
		idle();
		// Passing the intent carries its extras into the new activity. type is not checked against
		// the intent's component.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
