package game.kemco.billing.gplay.util;

import android.os.AsyncTask;

/**
 * A server check of a purchase, run in the background. The purchase screen cancels a running one
 * when it ends.
 */
public abstract class KemcoServerVerifier extends AsyncTask<Void, Void, Boolean> {
}
