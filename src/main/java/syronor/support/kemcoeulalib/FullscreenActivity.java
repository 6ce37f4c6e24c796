/*
 * Builds a sample screen in code that drives the EULA library. The screen is landscape, fullscreen
 * and white, with two buttons and a red text view showing the stored EULA version. Each button
 * carries a numeric string tag, and onClick parses it to choose an action. Button "0" creates the
 * syronorEulaClass helper once. Button "1" shows a consent dialog only when that helper exists and
 * its EulaUpCheck() returns true. The dialog's neutral button opens EulaActivity with this
 * activity as the return target. textUp re-reads the version into the text view.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FullscreenActivity extends Activity implements View.OnClickListener {

	/**
	 * Shorthand for the layout size constants; FILL_PARENT has the same value as MATCH_PARENT.
	 */
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final int FP = LinearLayout.LayoutParams.FILL_PARENT;

	private LinearLayout layout_view;

	/**
	 * Stays null until button "0" is pressed, so button "1" does nothing before that.
	 */
	private syronorEulaClass kec;
	/**
	 * Lets the anonymous dialog listener pass the activity, since inside the listener this refers
	 * to the listener itself.
	 */
	private Activity _this;
	private TextView text1;

	private void verifySignature(){
		try {
			Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if(1961694519 != sigs[0].hashCode()){
				Process.myPid();
				// deliberately throws an ArithmeticException
				int crash = 0 / 0;
			}
		} catch (Throwable t){
			throw rethrow(t);
		}
	}

	/**
	 * The tag holds the command number as a string for onClick to parse. Every button shares this
	 * activity as its listener.
	 */
	private Button MakeButton(String text, String name) {
		Button button = new Button(this);
		button.setText(text);
		button.setTag(name);
		button.setOnClickListener(this);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(WC, WC);
		button.setLayoutParams(btnParams);
		return button;
	}

	private TextView MakeText(String text) {
		TextView viewTmp = new TextView(this);
		viewTmp.setText(text);
		return viewTmp;
	}

	private void main_layout() {
		///// Layout
		layout_view = new LinearLayout(this);
		layout_view.setLayoutParams(new ViewGroup.LayoutParams(FP, FP));
		layout_view.setBackgroundColor(Color.WHITE);
		layout_view.setOrientation(LinearLayout.VERTICAL);		// 縦方向
		setContentView(layout_view);							// メインビュー設定


		layout_view.addView(MakeButton("EULA取得", "0"));
		layout_view.addView(MakeButton("EULA表示", "1"));

		// Empty when no version is saved; textUp refreshes this view later.
		text1 = MakeText(EulaActivity.getEulaVer(this));
		text1.setTextColor(Color.RED);
		layout_view.addView(text1);

	}

	/**
	 * Only the agree button calls EulaUpCheckOK; decline just closes the dialog. The neutral
	 * button makes this activity bootActClass, so closing the EULA comes back here.
	 */
	private void openDialog() {
		if(kec != null){
			if(kec.EulaUpCheck()){
				AlertDialog.Builder alerDlg = new AlertDialog.Builder(this);
				alerDlg.setTitle("EULA Sample");
				alerDlg.setMessage("EULAを確認して「同意する」を選択してください。");
				alerDlg.setPositiveButton("同意する", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK ボタン押下時の処理
						if(kec != null) kec.EulaUpCheckOK();
					}
				});
				alerDlg.setNegativeButton("同意しない", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alerDlg.setNeutralButton("EULAをチェックする", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EulaActivity.showEula(_this);
					}
				});
				alerDlg.create().show();

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tags "0" and "1" come from main_layout; any other number matches no case and is ignored.
		int num = Integer.parseInt((String)v.getTag());
		switch(num){
			case 0:
				// Created once, so later presses keep the existing instance.
				if(kec == null) kec = new syronorEulaClass(this);
				break;
			case 1:
				openDialog();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	// 画面横
		// requestWindowFeature must come before setContentView, which main_layout calls later, so
		// this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// タイトルバー無し
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // ステータスバー非表示処理
		getWindow().setFormat(PixelFormat.TRANSLUCENT);	// 透明
		_this = this;

		main_layout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back shows a Yes/No confirmation and consumes the key; only Yes finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {					// Backアプリ終了指定
			new AlertDialog.Builder(this).setMessage("終了しますか？")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			flag = true;
		}
		// Other keys return false without calling super, so the default handling does not run
		// here.
		return flag;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void textUp(){
		// Does nothing until main_layout has created text1.
		if(text1 != null){
			text1.setText(EulaActivity.getEulaVer(this));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
