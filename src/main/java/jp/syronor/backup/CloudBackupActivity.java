/*
 * Runs a cloud backup flow as an Android activity, steered by a state string that CloudBackup
 * stores and by the "MODE" extra of the intent that opened it. On each resume, the activity either
 * closes (close state) or handles the current intent. In start state it shows a login, upload,
 * download, info or alert step and then moves to view state. In browser state it takes a VIEW
 * intent whose host carries an ID after "=", saves that ID, locks the state and asks the server
 * for saves. Dialog buttons report back through onPositiveButton and onNegativeButton with the
 * dialog ids below. close() ends the flow.
 */
package jp.syronor.backup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CloudBackupActivity extends AppCompatActivity implements SyronorDialogFragment.SyronorDialogListener{
    private static final String TAG = "CloudBackupActivity";
    //CONSTANT
    public static int DIALOG_CONFIRM_UPLOAD = 10;
    public static int DIALOG_CONFIRM_UPLOAD_REWRITE = 11;
    public static int DIALOG_CONFIRM_DOWNLOAD = 12;
    /**
     * Dialog ids given to SyronorDialogFragment and matched again in the two button callbacks;
     * each id selects which branch reacts to a press.
     */
    public static int DIALOG_ERROR = 0;
    public static int DIALOG_ERROR_WITHOUT_END = 1;
    public static int DIALOG_LOGOUT = 13;
    public static int DIALOG_LOGIN_DEVICE_CHECK = 14;
    public static int DIALOG_LOGIN_NORMAL_SAVE = 15;
    /**
     * Shown from onCreate and dismissed by close() or onDestroy; close() sets it to null so it is
     * not dismissed a second time there.
     */
    private ProgressDialog pd = null;

    /**
     * Dismisses the progress dialog, sets the close state, notifies the static listener when one
     * is set, then finishes.
     */
    public void close(){
        if(pd != null){
            pd.dismiss();
            pd = null;
        }
        // The state is set before finish(), so any onResume that still runs sees the close state
        // and closes again instead of handling the intent once more.
        CloudBackup.setState(this, CloudBackup.STATE_CLOSE);

        if(CloudBackup.cbInterface != null){
            CloudBackup.cbInterface.onFinish();
        }
        finish();
    }

    @Override
    protected void onResume(){
        Log.d(TAG, "CloudBackup onResume");
        super.onResume();

        // A close state left from an earlier run ends this activity at once; any other state hands
        // the current intent to handleIntentExtra.
        if(CloudBackup.getState(this).equals(CloudBackup.STATE_CLOSE)){
            close();
        }else{
            handleIntentExtra(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Without setIntent, getIntent() in the onResume that follows would still return the old
        // intent and its extras.
        setIntent(intent);
    }

    /**
     * Chooses one action from the state and the intent. Start state with a mode shows that mode's
     * step. Browser state with a VIEW intent finishes login. View state leaves the open dialog
     * alone. Any other case closes.
     */
    private void handleIntentExtra(Intent intent){
        if(isFinishing()) return;
        String stateStr = CloudBackup.getState(this);
        // Lock is set while the server check after login is running, so a resume during that check
        // does nothing.
        if(stateStr.equals(CloudBackup.STATE_LOCK)) return;
        String mode = intent.getStringExtra("MODE");
        if(!HttpUtil.reachable(this)) {
            Log.d(TAG, "ネットワークに接続されていません");
            // With no network, a plain upload ends quietly; every other mode shows the offline
            // error, whose negative button closes.
            if("UPLOAD_NORMAL".equals(mode)){
                close();
            }else {
                SyronorDialogFragment.showDialog(DIALOG_ERROR, getString(R.string.cb_offline), this);
            }
        }else{
            String devicename = intent.getStringExtra("DEVICE_NAME");
            if(devicename == null){
                devicename = "";
            }
            if(mode != null) Log.d(TAG, "Mode=" + mode);



            // An empty branch: once a step has moved the state to view, resuming with the same
            // intent neither shows the step again nor closes.
            if (mode != null && CloudBackup.getState(this).equals(CloudBackup.STATE_VIEW)) {

            } else if (mode != null && CloudBackup.getState(this).equals(CloudBackup.STATE_START)) {
                if ("LOGIN".equals(mode)) {
                    boolean canSkip = intent.getBooleanExtra("CAN_SKIP", false);
                    if (!CloudBackup.isLogin(this)) {
                        LoginFragment dialog = LoginFragment.dialog(canSkip);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, null);
                        // Committing while allowing state loss avoids the IllegalStateException
                        // that a plain commit throws after the activity has saved its state.
                        ft.commitAllowingStateLoss();
                    } else {
                        AnshinFragment.showDialog(this);
                    }
                } else if ("UPLOAD_NORMAL".equals(mode)) {
                    byte[] data = null;
                    // Inline SAVEDATA bytes win over SAVEDATA_PATH. If neither extra is present,
                    // null is passed on to the upload.
                    if(intent.hasExtra("SAVEDATA")){
                        data = intent.getByteArrayExtra("SAVEDATA");
                    }else if(intent.hasExtra("SAVEDATA_PATH")){
                        data = loadFile(intent.getStringExtra("SAVEDATA_PATH"));
                    }
                    CloudBackup.upload(data, this, "normal");
                } else if ("UPLOAD_CHANGE".equals(mode)) {
                    byte[] data = null;
                    if(intent.hasExtra("SAVEDATA")){
                        data = intent.getByteArrayExtra("SAVEDATA");
                    }else if(intent.hasExtra("SAVEDATA_PATH")){
                        data = loadFile(intent.getStringExtra("SAVEDATA_PATH"));
                    }
                    // confirmRewrite is set by onPositiveButton before the change upload is
                    // requested. It is cleared right after use, so the next change upload only
                    // rewrites if confirmed again.
                    CloudBackup.uploadDeviceChangeSave(data, this, CloudBackup.confirmRewrite);
                    CloudBackup.confirmRewrite = false;
                } else if ("DOWNLOAD".equals(mode)) {
                    // The device name, or "" when the extra is missing, is put in front of the
                    // title text.
                    SyronorDialogFragment downloadConfirm = SyronorDialogFragment.dialog(
                            DIALOG_CONFIRM_DOWNLOAD,
                            devicename + getString(R.string.cb_download_confirm_title),
                            getString(R.string.cb_download_confirm_body),
                            true,
                            this,
                            getString(R.string.cb_download),
                            getString(R.string.cb_cancel),
                            true);
                    SyronorDialogFragment.showDialog(downloadConfirm, this);
                } else if ("SHOW".equals(mode)) {
                    // Both texts use the DIALOG_ERROR id, so only their negative button leads to
                    // close().
                    if (CloudBackup.isLogin(this)) {
                        SyronorDialogFragment loginErrorDialog = SyronorDialogFragment.dialog(
                                DIALOG_ERROR,
                                getString(R.string.cb_show_login_title),
                                getString(R.string.cb_show_login),
                                false,
                                this);
                        SyronorDialogFragment.showDialog(loginErrorDialog, this);
                    } else {
                        SyronorDialogFragment loginErrorDialog = SyronorDialogFragment.dialog(
                                DIALOG_ERROR,
                                getString(R.string.cb_show_not_login_title),
                                getString(R.string.cb_show_not_login),
                                false,
                                this);
                        SyronorDialogFragment.showDialog(loginErrorDialog, this);
                    }

                } else if ("ALERT".equals(mode)) {
                    String alertTitle = intent.getStringExtra("ALERT_TITLE");
                    String alertBody = intent.getStringExtra("ALERT_BODY");
                    SyronorDialogFragment downloadConfirm = SyronorDialogFragment.dialog(
                            DIALOG_ERROR,
                            alertTitle,
                            alertBody,
                            false,
                            this);
                    SyronorDialogFragment.showDialog(downloadConfirm, this);
                }
                // Reached after every mode, including an unknown one, so the next resume lands in
                // the empty view branch.
                CloudBackup.setState(this, CloudBackup.STATE_VIEW);
            } else if (CloudBackup.getState(this).equals(CloudBackup.STATE_BROWSER) && Intent.ACTION_VIEW.equals(intent.getAction())) {
                String host = intent.getData().getHost();
                // For a host such as "key=value", the split gives ["key","value"], and the part
                // after "=" is stored as the ID.
                String[] hostSplit = host.split("=");

                Log.d(TAG, "SYRONOR ID" + "が取得できました");

                CloudBackup.setSyronorID(getApplicationContext(), hostSplit[1]);
                CloudBackup.setLoginTime(this, System.currentTimeMillis());
                Log.d("SyronorID", hostSplit[1]);

                // Lock makes later resumes return early until the server callbacks below choose to
                // download, prompt or close.
                CloudBackup.setState(this, CloudBackup.STATE_LOCK);
                Log.d(TAG, "Stateをlockにしておきます");

                CloudBackup.checkDeviceChangeSave(this, new CloudBackup.CheckServerSaveCallback() {
                    @Override
                    void callback(final boolean existsLatestSave, final int number, CloudBackup.ServerResponseDeviceChange responseDeviceChange) {
                        // When a save from a device change exists, download starts. Otherwise
                        // normal saves are counted, and a count above zero asks the user before
                        // closing.
                        if(existsLatestSave){
                            CloudBackup.startDownload(CloudBackupActivity.this, CloudBackup.cbInterface, responseDeviceChange);
                        }else{
                            // セーブファイルがない場合
                            CloudBackup.checkNormalSave(CloudBackupActivity.this, new CloudBackup.CheckServerSaveCallback() {
                                @Override
                                void callback(boolean result, int normalSaveCount, CloudBackup.ServerResponseDeviceChange responseDeviceChange) {
                                    // The callback comes back after the network call, so it checks
                                    // the activity is not already finishing before it shows a
                                    // dialog.
                                    if(normalSaveCount > 0 && !isFinishing()){
                                        SyronorDialogFragment downloadConfirm = SyronorDialogFragment.dialog(
                                                DIALOG_LOGIN_NORMAL_SAVE,
                                                getString(R.string.cb_login_normal_save_title),
                                                getString(R.string.cb_login_normal_save_body),
                                                true,
                                                CloudBackupActivity.this,
                                                getString(R.string.cb_login_normal_save_yes),
                                                getString(R.string.cb_login_normal_save_no),
                                                false);
                                        SyronorDialogFragment.showDialog(downloadConfirm, CloudBackupActivity.this);
                                    }else{
                                        close();
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (!CloudBackup.getState(this).equals(CloudBackup.STATE_VIEW)) {
                // For example, start state with no mode, or browser state with no VIEW action;
                // nothing is left to do, so the flow ends.
                close();
                Log.d(TAG, "Handle Intent(No Action)");
            }
        }
    }

    /**
     * Reads the whole file in 1 KB chunks. If opening or reading fails, it returns the bytes read
     * up to that point, which may be an empty array, and never null.
     */
    private byte[] loadFile(String srcPath){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            FileInputStream fis = new FileInputStream(new File(srcPath));
            byte[] buff = new byte[1024];
            int len;
            while ((len = fis.read(buff)) != -1) {
                baos.write(buff, 0, len);
            }
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, because views inflated
        // before that would not pick it up.
        setTheme(R.style.CloudBackupAppCompatTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cb_main_activity);
        Toolbar toolbar = findViewById(R.id.kcb_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pd = new ProgressDialog(this);
        pd.setMessage(getText(R.string.cb_connecting));
        pd.setCancelable(false);
        // The progress dialog cannot be cancelled, so it stays on screen until close() or
        // onDestroy removes it.
        pd.show();

        // An activity created while the state is already view closes right away and does not wait
        // for onResume.
        if(CloudBackup.getState(this).equals(CloudBackup.STATE_VIEW)){
            close();
        }

    }

    @Override
    protected void onDestroy(){
        // Dismissing here avoids leaking the dialog window when the activity is destroyed without
        // close().
        if(pd != null) pd.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPositiveButton(int pid) {
        // Both upload confirmations close first, then set confirmRewrite (false for a plain
        // confirm, true for a rewrite) for the UPLOAD_CHANGE branch to read.
        if(pid == DIALOG_CONFIRM_UPLOAD){
            close();
            CloudBackup.confirmRewrite = false;
            CloudBackup.cbInterface.requestDeviceChangeUpload();
        }

        if(pid == DIALOG_CONFIRM_UPLOAD_REWRITE){
            close();
            CloudBackup.confirmRewrite = true;
            CloudBackup.cbInterface.requestDeviceChangeUpload();
        }

        if (pid == DIALOG_CONFIRM_DOWNLOAD){
            // Download leaves the activity open, so the progress dialog stays up while CloudBackup
            // does its work.
            CloudBackup.download(this);
        }

        if (pid == DIALOG_LOGOUT){
            CloudBackup.logout(this);
            close();
        }

        if (pid == DIALOG_LOGIN_NORMAL_SAVE){
            close();
        }
    }

    @Override
    public void onNegativeButton(int pid) {
        if (pid == DIALOG_ERROR){
            close();
        }

        // Declining the offer to use a normal save after login also logs out before closing.
        if (pid == DIALOG_LOGIN_NORMAL_SAVE){
            CloudBackup.logout(this);
            close();
        }

        if(pid == DIALOG_CONFIRM_DOWNLOAD || pid == DIALOG_CONFIRM_UPLOAD || pid == DIALOG_CONFIRM_UPLOAD_REWRITE || pid == DIALOG_LOGOUT){
            close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The toolbar's Up button ends the flow through close(), so the state is reset and
                // the listener is told.
                close();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
