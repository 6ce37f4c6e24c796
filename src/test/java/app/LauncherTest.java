/*
 * Checks that the manifest's launch intent names FullscreenActivity, and that its layout starts
 * with two labelled buttons followed by an empty version text in red.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import syronor.support.kemcoeulalib.FullscreenActivity;

public class LauncherTest extends AppCase {

	@Test
	public void launcherScreenStartsFromTheManifest() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertEquals(FullscreenActivity.class.getName(), launch.getComponent().getClassName());

		FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, launch).setup().get();
		// The first child of the content view is the root LinearLayout. Its children are read by
		// index, so their order in the layout matters to these assertions.
		LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("EULA取得", ((Button) layout.getChildAt(0)).getText().toString());
		assertEquals("EULA表示", ((Button) layout.getChildAt(1)).getText().toString());
		TextView version = (TextView) layout.getChildAt(2);
		assertEquals(Color.RED, version.getCurrentTextColor());
		// The version text starts out empty.
		assertEquals("", version.getText().toString());
	}
}
