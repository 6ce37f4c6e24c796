/*
 * Runs each time a scheduled alarm fires and keeps a chain of notifications going. It reads the
 * arrays that localNotification.getPendingAlm put as extras and posts the entry at the index
 * stored in preferences. Then it saves the next index and schedules the next alarm through almOn.
 * After the last delay the chain stops, unless repeat is set, in which case it starts again at 0.
 */
package syronor.support.lib;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationIntentService extends IntentService {

	private NotificationManager mNotificationManager;

	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String[] title = intent.getStringArrayExtra("ALM_TITLE");
		String[] message = intent.getStringArrayExtra("ALM_MESSAGE");
		long[] delay = intent.getLongArrayExtra("ALM_DELAY");
		// The extra is only put when repeat is set. A missing value means no repeat.
		boolean bRepeat = intent.getBooleanExtra("ALM_REPEAT", false);
		if(message != null){
			int cnt = localNotification.loadAlmCnt(this);
			// An empty first message posts nothing and schedules nothing more.
			if(!message[0].equals("")){
				// A stored index left from a longer earlier array is reset to 0.
				if(cnt >= message.length) cnt = 0;
				localNotification.localNotificationSet(this, title[cnt], message[cnt]);
				// Example with three delays: at cnt 0, message 0 is posted, 1 is saved and
				// delay[1] is scheduled. At cnt 2 the increment gives 3, so without repeat no
				// alarm is set and 3 is saved; almOn later resets it to 0.
				if(++cnt >= delay.length) {
					if(bRepeat){
						cnt = 0;
						// Saved first: almOn takes the delay at the stored index.
						localNotification.saveAlmCnt(this, cnt);
						localNotification.almOn(getApplicationContext(), title, message, delay, bRepeat);
					}
				}
				else{
					localNotification.saveAlmCnt(this, cnt);
					localNotification.almOn(getApplicationContext(), title, message, delay, bRepeat);
				}
				localNotification.saveAlmCnt(this, cnt);
			}
		}
		else{
			Toast.makeText(this, "message not data", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a new array without the first element. An empty array makes remove(0) throw
	 * IndexOutOfBoundsException.
	 */
	public String[] strRemoveLead(String[] data){
		List<String> array = new ArrayList<String>(Arrays.asList(data));
		array.remove(0);
		return array.toArray(new String[array.size()]);
	}

}
