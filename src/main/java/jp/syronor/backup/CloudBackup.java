/*
 * Connects a host app to a remote save-backup service. Static start methods store the caller's
 * CloudBackupInterface in a shared static field and launch CloudBackupActivity with a MODE extra;
 * download and upload later report back through that interface. One private SharedPreferences file
 * holds the login ID, login time, expiry period, save-data version, skip flag, UI state and debug
 * flag, each behind a getter and setter pair. Every request carries the same identity fields,
 * either as a map from getEnvironmentHeader or as a hand-encoded query string. Download first
 * needs the server to confirm a device-change save, and upload counts as successful only when the
 * server echoes the MD5 of the sent bytes.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class CloudBackup {

    //COMMON
    private static final String TAG = "SyronorCloudBackup";
    /**
     * Download endpoint; the load_type parameter picks between the confirm check, the actual
     * download and the completion commit.
     */
    private final static String SAVE_DOWNLOAD_PATH    = "https://backup.example/cloud_backup/save_download.php";
    private final static String SAVE_DEBUG_DOWNLOAD_PATH    = "https://backup.example/cloud_backup_test/save_download.php";

    /**
     * Upload endpoint; save_type picks between the confirm check for a normal save and an upload
     * of type normal, change or change_rewrite.
     */
    private final static String SAVE_UPLOAD_PATH    = "https://backup.example/cloud_backup/save_upload.php";
    private final static String SAVE_DEBUG_UPLOAD_PATH    = "https://backup.example/cloud_backup_test/save_upload.php";

    /**
     * UI state values persisted under KCB_STATE; every start method writes STATE_START before
     * launching the activity, and getState falls back to STATE_CLOSE when nothing is stored.
     */
    protected final static String STATE_START = "START";
    protected final static String STATE_BROWSER = "BROWSER";
    protected final static String STATE_LOCK = "LOCK";
    protected final static String STATE_VIEW = "VIEW";
    protected final static String STATE_CLOSE = "CLOSE";


    //プリファレンス名
    private final static String PREFERENCE_NAME = "SyronorCloudBackup";

    // byte[] -> ASCII Hex 
    protected static String bin2Hex(byte[] bin) {
        // Two output characters per byte. Each byte is masked to 0..255 first because Java bytes
        // are signed: 0xAB is -85, masks to 171, and splits into high nibble 10 ('a') and low
        // nibble 11 ('b'), giving "ab".
        char[] str = new char[bin.length * 2];
        for (int i = 0; i < bin.length; ++i) {
            int num = bin[i] & 0x000000FF;
            str[2 * i]     = hexArray[num >>> 4];  // 文字の変換
            str[2 * i + 1] = hexArray[num & 0xF];       // 文字の変換
        }
        return new String(str);
    }
    
    // ASCII Hex -> byte[] 
    protected static byte[] hex2Bin(String hex) { 
        // Integer division drops a trailing odd character. "0aff" gives two bytes, 10 and
        // (byte)255 = -1, and a pair that is not hex throws NumberFormatException.
        byte[] bin = new byte[hex.length() / 2];
        for (int i = 0; i < bin.length; ++i) {
            bin[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * (i + 1)), 16);
        }
        return bin;
    }

    //静的コールバック受け取り
    protected static CloudBackupInterface cbInterface;

    //上書き判定
    protected static boolean confirmRewrite;

    //セーブデータバージョン
    private final static String KCB_SAVE_VERSION = "KCB_SAVE_VERSION";

    //ログイン管理
    private final static String KCB_SYRONOR_ID = "KCB_SYRONOR_ID";
    /**
     * Holds the last successful login check as milliseconds since the epoch, written by
     * setLoginTime.
     */
    private final static String KCB_LOGIN_TIME = "KCB_LOGIN_TIME";

    //ログイン状態の有効期限
    private final static long DEFAULT_AVAILABLE_PERIOD = 14 * 24 * 60 * 60 * 1000;

    //状態
    private final static String KCB_STATE = "KCB_STATE";

    //ログインスキップ状態
    private final static String KCB_SKIP_LOGIN = "KCB_SKIP_LOGIN";

    //デバッグ
    private final static String KCB_IS_DEBUG = "KCB_IS_DEBUG";

    //クラス名
    private final static String RETURN_CLASS_NAME = "RETURN_CLASS_NAME";


    //16進数変換用
    final protected static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * デバイス変更のセーブデータがあるかをチェック
     * @param activity 現在のアクティビティ
     * @param checkCallback チェック結果のコールバック
     */
    protected static void checkDeviceChangeSave(final Activity activity, final CheckServerSaveCallback checkCallback){

        // Starts from the six shared identity fields and adds load_type=confirm, so the server
        // only reports whether a device-change save exists.
        HashMap<String, String> params  = getEnvironmentHeader(activity);
        params.put("load_type", "confirm");

        String path = SAVE_DOWNLOAD_PATH;

        // The callback runs after the request finishes. The parsed response goes to the caller in
        // every branch, so a false result still arrives with a response object, whose fields are
        // then empty strings.
        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {

                // Parsing happens before the status checks. A body such as "0" or "9999" has fewer
                // than five comma fields and yields result=false, and a null body is caught inside
                // parse.
                ServerResponseDeviceChange responseDeviceChange = ServerResponseDeviceChange.parse(result.body);

                // Only a successful request whose body is neither "0" nor "9999" reports true;
                // number is 1 in all four branches and carries nothing here.
                if("0".equals(result.body)){
                    checkCallback.callback(false, 1, responseDeviceChange);
                }
                else if("9999".equals(result.body)){
                    checkCallback.callback(false, 1, responseDeviceChange);
                }
                else if(!result.result){
                    checkCallback.callback(false, 1, responseDeviceChange);
                }
                else {
                    checkCallback.callback(true, 1, responseDeviceChange);
                }

                if (result.body != null) {
                    Log.d(TAG, "機種変データチェックの結果=" + result.body);
                }

            }
        }, path, null, params);
    }

    /**
     * True when Integer.parseInt accepts the string: "12" and "-3" pass, while "1.5", null and
     * values beyond int range fail.
     */
    private static boolean checkDigit(String str) {
        boolean isDigitFlag = false;
        try {
            Integer.parseInt(str); // 数値変換チェック
            isDigitFlag = true;
        } catch (NumberFormatException e) {

        }
        return isDigitFlag;
    }

    /**
     * 通常セーブがあるかをチェック
     * @param activity 現在のアクティビティ
     * @param checkCallback チェック結果のコールバック
     */
    protected static void checkNormalSave(final Activity activity, final CheckServerSaveCallback checkCallback){

        // Sends the same identity fields as the device-change check, but with save_type=confirm to
        // the upload endpoint.
        HashMap<String, String> params  = getEnvironmentHeader(activity);
        params.put("save_type", "confirm");

        String path = SAVE_UPLOAD_PATH;

        // Here the boolean is false in every branch and the outcome travels in number: 0 when the
        // body is "0", -1 for "9999", a failed request or a non-numeric body, and otherwise the
        // parsed integer.
        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {

                ServerResponseDeviceChange responseDeviceChange = ServerResponseDeviceChange.parse(result.body);

                if("0".equals(result.body)){
                    checkCallback.callback(false, 0, responseDeviceChange);
                }
                else if("9999".equals(result.body)){
                    checkCallback.callback(false, -1, responseDeviceChange);
                }
                else if(!result.result){
                    checkCallback.callback(false, -1, responseDeviceChange);
                }
                else if(checkDigit(result.body)){
                    checkCallback.callback(false, Integer.parseInt(result.body), responseDeviceChange);
                }
                else {
                    checkCallback.callback(false, -1, responseDeviceChange);
                }

                if (result.body != null) {
                    Log.d(TAG, "通常セーブデータチェックの結果=" + result.body);
                }

            }
        }, path, null, params);
    }

    /**
     * ダウンロード完了時に呼び出すメソッド
     * ダウンロード完了お知らせの処理を行う
     */
    public static void commitDownloadCompletion(final Activity activity){
        // load_type=commit tells the server that the downloaded save was written locally.
        HashMap<String, String> params  = getEnvironmentHeader(activity);
        params.put("load_type", "commit");

        String path = SAVE_DOWNLOAD_PATH;

        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {

                if (result.body != null) {
                    Log.d(TAG, "セーブデータダウンロード書き込みOK=" + result.body);
                }


                // The completion alert is shown whatever the commit request returned;
                // startShowAlert relaunches CloudBackupActivity in ALERT mode.
                startShowAlert(activity, activity.getString(R.string.cb_complete_download_title), activity.getString(R.string.cb_complete_download_body));

            }
        }, path, null, params);
    }

    /**
     * アップロード完了時に呼び出すメソッド
     * アップロード完了お知らせの処理を行う
     */
    public static void commitUploadCompletion(final Activity activity){

        // No server call is made; this only shows the upload-complete alert.
        startShowAlert(activity, activity.getString(R.string.cb_complete_upload_title), activity.getString(R.string.cb_complete_upload_body));

    }


    /**
     * ダウンロードのロジック部分
     */
    protected static final void download(final Activity activity){


        // Download takes two requests. The confirm check must report true before the save bytes
        // are fetched, and its parsed response supplies the save-data version that is forwarded to
        // the host callbacks.
        checkDeviceChangeSave(activity, new CheckServerSaveCallback() {
            @Override
            void callback(boolean result, int number, final ServerResponseDeviceChange responseDeviceChange) {

                final String path;

                if (!result) {
                    showError(activity.getString(R.string.cb_server), activity);
                    return;
                } else {
                    path = SAVE_DOWNLOAD_PATH;

                    // The query is built by hand with each value percent-encoded as UTF-8. It uses
                    // the same keys as getEnvironmentHeader plus load_type=download, and if an
                    // exception is caught midway the request goes out with whatever part of the
                    // query was built.
                    String query = "?";

                    PackageManager pm = activity.getPackageManager();
                    PackageInfo appInfo = null;



                    try {
                        appInfo = pm.getPackageInfo(activity.getPackageName(), 0);

                        query += "p_name=" + URLEncoder.encode(activity.getPackageName(), "UTF-8");
                        query += "&app_ver=" + URLEncoder.encode(appInfo.versionName, "UTF-8");
                        query += "&os_ver=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
                        query += "&kemcoid=" + URLEncoder.encode(getSyronorID(activity), "UTF-8");
                        query += "&load_type=" + URLEncoder.encode("download", "UTF-8");
                        query += "&device_name=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
                        // savedata_ver is the stored version, "1" when none has been saved.
                        query += "&savedata_ver=" + URLEncoder.encode(getSaveDataVersion(activity), "UTF-8");


                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String url = path + query;

                    // No request body is given (null); the server selects the save from the query
                    // alone.
                    HttpUtil.queryAsyncStream(url, null, new HttpUtil.HttpCallback() {
                        @Override
                        public void callback(HttpUtil.HttpResult result) {


                            Log.d(TAG, "Result = " + result.body);

                            // Only a successful request that returned bytes reaches the host
                            // callbacks; a successful request without byte content ends here with
                            // no message.
                            if (result.result) {
                                if (result.isByteArrayResult) {

                                    // Even with a byte result, the text body is checked for the
                                    // error code "9999" and the no-data code "0" before the bytes
                                    // are handed on.
                                    if ("9999".equals(result.body)) {
                                        showError(activity.getString(R.string.cb_server), activity);
                                    } else if ("0".equals(result.body)) {
                                        showError(activity.getString(R.string.cb_no_device_change_data), activity);
                                    } else {

                                        Log.d(TAG, "機種変ダウンロードをしました、ファイルの書き込み完了をお待ちします。");

                                        // The backup activity is closed before the host callbacks
                                        // run.
                                        if (activity instanceof CloudBackupActivity) {
                                            CloudBackupActivity cbActivity = (CloudBackupActivity) activity;
                                            cbActivity.close();
                                        }

                                        //コールバック
                                        CloudBackup.cbInterface.requestDownload(result.byteArrayBody,  responseDeviceChange.savedataVersion);
                                        //Unity用
                                        ByteBuffer byteBuffer = ByteBuffer.allocate(result.byteArrayBody.length);
                                        // The second callback gets a newly allocated buffer of the
                                        // same length holding a copy of the bytes; after put, its
                                        // position sits at the end. Both callbacks read the static
                                        // cbInterface, so a start method must have set it.
                                        byteBuffer.put(result.byteArrayBody);
                                        CloudBackup.cbInterface.requestDownloadForUnity(byteBuffer, responseDeviceChange.savedataVersion);
                                    }
                                }
                            } else {
                                showError(activity.getString(R.string.cb_server), activity);
                            }
                        }
                    }, activity);
                }

            }
        });

    }

    /**
     * 有効期限の取得
     * @param activity 現在のアクティビティ
     * @return 有効期限
     */
    public static long getAvailablePeriodInMills(Context activity){
        // The key is a literal string here and in setAvailablePeriodInMills, so both must match.
        // The default is 14 days: 14*24*60*60*1000 = 1,209,600,000 ms, which fits in an int before
        // it widens to long.
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return pref.getLong("KCB_AVAILABLE_PERIOD", DEFAULT_AVAILABLE_PERIOD);
    }

    /**
     * サーバーへのリクエストのヘッダー情報を取得
     */
    protected static HashMap<String, String> getEnvironmentHeader(Activity activity){

        // Package info supplies app_ver. The map holds six entries, and callers add load_type or
        // save_type before sending.
        PackageManager pm = activity.getPackageManager();
        PackageInfo appInfo = null;
        try {
            appInfo = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("p_name",activity.getPackageName());
        params.put("app_ver",appInfo.versionName);
        params.put("os_ver",android.os.Build.VERSION.RELEASE);
        params.put("kemcoid", getSyronorID(activity));
        params.put("device_name", android.os.Build.MODEL);
        params.put("savedata_ver", getSaveDataVersion(activity));

        return params;

    }


    /**
     * 現在のログイン用IDを取得
     * @param activity 現在のアクティビティ
     * @return IDが保存されていない時は空文字が返ります。
     */
    protected static String getSyronorID(Context activity){
        // An empty result means no login; isLogin treats it as logged out whatever the stored
        // time.
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return pref.getString(KCB_SYRONOR_ID, "");
    }


    /**
     * 最終ログイン日のミリ秒時間を取得
     * @param activity 現在のアクティビティ
     * @return ミリ秒
     */
    protected static long getLoginTime(Context activity){
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // The fallback 1209600 is a tiny epoch value, so with nothing stored the expiry test in
        // isLogin is true for any current clock and the user counts as logged out.
        return pref.getLong(KCB_LOGIN_TIME, 1209600L);
    }

    /**
     * セーブデータのバージョンを取得
     * @param activity 現在のアクティビティ
     * @return セーブデータのバージョン
     */
    public static String getSaveDataVersion(Context activity){
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // Defaults to "1" until init or setSaveDataVersion stores the caller's version.
        return pref.getString(KCB_SAVE_VERSION, "1");
    }


    protected static boolean getSkipLogin(Context activity){
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // Set through setSkipLogin; when it is true, init does not open the login screen.
        return pref.getBoolean(KCB_SKIP_LOGIN, false);
    }

    protected static String getState(Context activity){
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // Reads the preference twice, once for the log line and once for the return value.
        Log.d(TAG, "現在のStateは" + pref.getString(KCB_STATE, STATE_CLOSE) + "です");

        return pref.getString(KCB_STATE, STATE_CLOSE);
    }


    /**
     * デバッグフラグを取得
     */
    protected static boolean getisDebug(Context activity){
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return pref.getBoolean(KCB_IS_DEBUG, false);
    }

    /**
     * ライブラリを初期化する
     * @param activity 現在のアクティビティ
     * @param cbInterface 呼び出し元Unity
     * @param saveDataVersion 現在のセーブデータのバージョン
     */
    public final static void init(Activity activity, CloudBackupInterface cbInterface, String saveDataVersion){

        // The interface is kept in a static field so CloudBackupActivity and the async callbacks
        // can reach it; every later start call that takes an interface replaces it.
        CloudBackup.cbInterface = cbInterface;

        // The version is saved before any request, so getEnvironmentHeader and the query builders
        // send the current one.
        setSaveDataVersion(activity, saveDataVersion);

        // The login screen opens only when the stored login has lapsed and the skip flag is off;
        // CAN_SKIP is passed as true to that screen.
        if(!isLogin(activity) && !getSkipLogin(activity)) {

            Intent intent = new Intent(activity, CloudBackupActivity.class);
            intent.putExtra("MODE", "LOGIN");
            intent.putExtra("CAN_SKIP", true);

            setState(activity, STATE_START);
            activity.startActivity(intent);
        }
    }

    /**
     * ログイン済みかを確認
     * @param activity 現在のアクティビティ
     * @return ログイン済みならtrue
     */
    public final static boolean isLogin(Context activity){

        boolean isLogin;

        // The user is logged out when no ID is stored, or when the current time is past the last
        // login plus the period. With the 14-day default, a login at time T and a check at T+13
        // days passes.
        if(getSyronorID(activity).equals("") || System.currentTimeMillis() > getLoginTime(activity) + getAvailablePeriodInMills(activity)) {
            isLogin = false;
        } else {
            // A passing check rewrites the login time to now, so the period slides: after the
            // check at T+13 days, expiry moves to T+27 days. Calling isLogin therefore changes
            // stored state.
            setLoginTime(activity, System.currentTimeMillis());
            isLogin = true;
        }

        return isLogin;
    }

    /**
     * ログアウト処理
     * @param activity 現在のアクティビティ
     */
    public final static void logout(Context activity){
        // Clearing the ID alone is enough to make isLogin false; the login time is also reset to
        // now.
        CloudBackup.setSyronorID(activity, "");
        CloudBackup.setLoginTime(activity, System.currentTimeMillis());

    }




    /**
     * MD5を行うメソッド
     */
    private static String md5(byte[] src){
        // Returns 32 lowercase hex characters from the 16-byte digest, or an empty string if MD5
        // is unavailable.
        String res = "";

        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(src);
            res = CloudBackup.bin2Hex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 呼び出し元アクティビティに戻る
     * @param activity 現在のアクティビティ
     */
    protected static void returnTo(Activity activity){

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        // The target is the activity class name stored under RETURN_CLASS_NAME, resolved within
        // this app's package.
        String className = pref.getString(RETURN_CLASS_NAME, ""); // クラス名

        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), className);
        // With NEW_TASK and CLEAR_TOP, if the target activity is already in its task, the
        // activities above it are finished and it comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

    }


    /**
     * 有効期限を設定
     * @param activity 現在のアクティビティ
     * @param availablePeriodInMills 有効期限
     */
    public static void setAvailablePeriodInMills(Context activity, long availablePeriodInMills){
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("KCB_AVAILABLE_PERIOD", availablePeriodInMills);
        // commit writes synchronously, so the new period is seen by the next isLogin call.
        editor.commit();
    }

    /**
     * ログイン用IDを保存
     * @param activity 現在のアクティビティ
     * @param syronorID 新しいID
     */
    protected static void setSyronorID(Context activity, String syronorID){

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KCB_SYRONOR_ID, syronorID);
        editor.commit();
    }

    protected static void setLoginTime(Context activity, long loginTime){

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KCB_LOGIN_TIME, loginTime);
        editor.commit();
    }

    /**
     * セーブデータのバージョンを保存
     * @param activity 現在のアクティビティ
     * @param savedataVersion 新しいセーブデータのバージョン
     */
    public static void setSaveDataVersion(Context activity, String savedataVersion){
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KCB_SAVE_VERSION, savedataVersion);
        editor.commit();
    }

    protected static void setSkipLogin(Context activity, boolean isSkip){

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KCB_SKIP_LOGIN, isSkip);
        editor.commit();
    }

    protected static void setState(Context activity, String state){

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KCB_STATE, state);
        editor.commit();

        Log.d(TAG, "Stateを" + state + "に変更します");

    }


    protected static void setisDebug(Context activity, boolean isDebug){

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KCB_IS_DEBUG, isDebug);
        editor.commit();
    }

    protected static void showError(final String text, final Activity activity){

        // Inside the backup activity the error shows as a dialog. From any other activity a long
        // toast is posted through runOnUiThread, because showError is also called from network
        // callbacks.
        if(activity instanceof CloudBackupActivity){
            SyronorDialogFragment.showDialog(CloudBackupActivity.DIALOG_ERROR, text, (FragmentActivity) activity);
        } else {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

                }
            });
        }
    }

    /**
     * ダウンロードの実行
     * @param activity 現在のアクティビティ
     */
    public static final void startDownload(Activity activity, CloudBackupInterface cbInterface, ServerResponseDeviceChange checkServerResult){

        // checkServerResult must be non-null; its device name is forwarded only when parsing found
        // all five fields.
        CloudBackup.cbInterface = cbInterface;

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "DOWNLOAD");

        if(checkServerResult.result) {
            intent.putExtra("DEVICE_NAME", checkServerResult.deviceName);
        }

        // The state is set to STATE_START before the activity launches, as in every start method.
        setState(activity, STATE_START);
        activity.startActivity(intent);

        Log.d(TAG, "Start Download");
    }

    /**
     * ログイン処理を開始します
     * @param activity 現在のアクティビティ
     * @param cbInterface 呼び出し元Unity
     */
    public final static void startLogin(Activity activity, CloudBackupInterface cbInterface){

        CloudBackup.cbInterface = cbInterface;

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "LOGIN");
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    public final static void startShowAlert(Activity activity, String title, String body){


        // Unlike the other start methods, this one does not replace cbInterface.
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "ALERT");
        intent.putExtra("ALERT_TITLE", title);
        intent.putExtra("ALERT_BODY", body);

        setState(activity, STATE_START);
        activity.startActivity(intent);

    }

    public final static void startShowLoginStatus(Activity activity, CloudBackupInterface cbInterface){

        CloudBackup.cbInterface = cbInterface;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "SHOW");
        setState(activity, STATE_START);
        activity.startActivity(intent);

    }

    /**
     * 機種変更時のセーブデータの完全アップロード
     * @param saveFile アップロードするセーブデータ
     * @param activity 現在のアクティビティ
     * @param cbInterface 呼び出し元Unity
     */
    public final static void startUploadDeviceChangeSave(File saveFile, Activity activity, CloudBackupInterface cbInterface){

        CloudBackup.cbInterface = cbInterface;

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE","UPLOAD_CHANGE");
        // The file variant passes only the absolute path, not the file contents.
        intent.putExtra("SAVEDATA_PATH", saveFile.getAbsolutePath());
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    /**
     * 機種変更時のセーブデータの完全アップロード
     * @param saveFile アップロードするセーブデータです
     * @param activity 現在のアクティビティ
     * @param cbInterface 呼び出し元Unity
     */
    public final static void startUploadDeviceChangeSave(byte[] saveFile, Activity activity, CloudBackupInterface cbInterface){
        Log.d(TAG, "startUploadDeviceChangeSave");
        CloudBackup.cbInterface = cbInterface;

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE","UPLOAD_CHANGE");
        // The byte variant puts the whole save into the intent extras.
        intent.putExtra("SAVEDATA", saveFile);
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    /**
     * セーブデータのアップロード
     * @param saveFile アップロードするセーブデータ
     * @param activity 現在のアクティビティ
     * @param cbInterface 呼び出し元Unity
     */
    public final static void startUploadNormalSave(File saveFile, Activity activity, CloudBackupInterface cbInterface){

        CloudBackup.cbInterface = cbInterface;

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE","UPLOAD_NORMAL");
        intent.putExtra("SAVEDATA_PATH", saveFile.getAbsolutePath());
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    /**
     * セーブデータのアップロード
     * @param saveFile アップロードするセーブデータ
     * @param activity 現在のアクティビティ
     * @param cbInterface 呼び出し元Unity
     */
    public final static void startUploadNormalSave(byte[] saveFile, Activity activity, CloudBackupInterface cbInterface){
        Log.d(TAG, "startUploadNormalSave");
        CloudBackup.cbInterface = cbInterface;

        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE","UPLOAD_NORMAL");
        intent.putExtra("SAVEDATA", saveFile);
        setState(activity, STATE_START);
        activity.startActivity(intent);
    }

    /**
     * アップロードロジック部分
     * @param stream アップロードするbyte配列
     * @param activity 現在のアクティビティ
     * @param saveType セーブの種類
     */
    protected static final void upload(final byte[] stream, final Activity activity, final String saveType){

        // An upload needs a live login, and this check also refreshes the login time.
        if(!isLogin(activity)){
            showError(activity.getString(R.string.cb_not_login), activity);
            return;
        }

        // The hash is computed before sending and goes out as md5 in the query; the server must
        // echo the same hash for the upload to count as successful.
        final String md5Str = md5(stream);

        String path;
        String query = "?";

        PackageManager pm = activity.getPackageManager();
        PackageInfo appInfo = null;
        try {
            appInfo = pm.getPackageInfo(activity.getPackageName(), 0);

            query += "p_name=" + URLEncoder.encode(activity.getPackageName(), "UTF-8");
            query += "&app_ver=" + URLEncoder.encode(appInfo.versionName, "UTF-8");
            query += "&os_ver=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
            query += "&kemcoid=" + URLEncoder.encode(getSyronorID(activity), "UTF-8");
            query += "&save_type=" + URLEncoder.encode(saveType, "UTF-8");
            query += "&device_name=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
            query += "&savedata_ver=" + URLEncoder.encode(getSaveDataVersion(activity), "UTF-8");
            query += "&md5=" + URLEncoder.encode(md5Str, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        path = SAVE_UPLOAD_PATH + query;

        // The save bytes form the request body, while the query carries the identity fields,
        // save_type and md5.
        HttpUtil.queryAsyncStream(path, stream, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {

                if(result.body!=null){
                    Log.d(TAG, "UploadResult = " + result.body);
                }

                if(md5Str != null){
                    Log.d(TAG, "MD5 = " + md5Str);
                }

                // Every failure shows the same server error: a failed request, the code "9999", or
                // an echoed hash that differs. The comparison ignores case, so "AB12" matches
                // "ab12".
                if(md5Str == null || !result.result){
                    showError(activity.getString(R.string.cb_server), activity);
                }
                else if("9999".equals(result.body)){
                    showError(activity.getString(R.string.cb_server), activity);
                }
                else if(!md5Str.toLowerCase().equals(result.body.toLowerCase())){
                    showError(activity.getString(R.string.cb_server), activity);
                }
                else if("change".equals(saveType) || "change_rewrite".equals(saveType)) {

                    // After a successful device-change upload the user is logged out, the backup
                    // activity closes, and the host is asked to clear all local data.
                    Log.d(TAG, "機種変更アップロードは無事に成功しました！");

                    logout(activity);

                    if(activity instanceof CloudBackupActivity) {
                        CloudBackupActivity cbActivity = (CloudBackupActivity) activity;
                        cbActivity.close();
                    }

                    if(cbInterface != null){
                        cbInterface.requestClearAllData();
                    }

                }
                else if("normal".equals(saveType)){
                    // A normal upload only closes the activity; the login and local data stay.
                    Log.d(TAG, "通常アップロードは無事に成功しました！");
                    if(activity instanceof CloudBackupActivity) {
                        CloudBackupActivity cbActivity = (CloudBackupActivity) activity;
                        cbActivity.close();
                    }
                }
            }

        }, activity);

    }

    /**
     * 機種変時のセーブデータをアップロード
     * @param stream アップロードするデータ
     * @param activity 現在のアクティビティ
     * @param confirmRewrite 上書き確認が終了していればtrue
     */
    protected static final void uploadDeviceChangeSave(byte[] stream, Activity activity, boolean confirmRewrite){

        // save_type is change_rewrite once overwriting an existing server save has been confirmed,
        // and change otherwise.
        if(confirmRewrite){
            upload(stream, activity, "change_rewrite");
        }
        else {
            upload(stream, activity, "change");
        }

    }

    /**
     * Holds the five comma-separated fields of a confirm response; result is true only when
     * parsing found at least five fields.
     */
    protected static class ServerResponseDeviceChange {
        boolean result = false;
        String serverMd5 = "";
        String deviceName = "";
        String saveDate = "";
        String appVersion = "";
        String savedataVersion = "";

        protected static ServerResponseDeviceChange parse(String body) {

            ServerResponseDeviceChange serverResponseDeviceChange = new ServerResponseDeviceChange();

            try {
                // "h,ModelX,d,1.2,3" gives deviceName "ModelX", appVersion "1.2" and
                // savedataVersion "3", and any field past the fifth is ignored. A null body throws
                // inside the try and leaves the defaults.
                String[] lines = body.split(",");



                if(lines.length >= 5){
                    serverResponseDeviceChange.serverMd5 = lines[0];
                    serverResponseDeviceChange.deviceName = lines[1];
                    serverResponseDeviceChange.saveDate = lines[2];
                    serverResponseDeviceChange.appVersion = lines[3];
                    serverResponseDeviceChange.savedataVersion = lines[4];

                    serverResponseDeviceChange.result = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return serverResponseDeviceChange;
        }
    }

    /**
     * Receives the check outcome; checkDeviceChangeSave and checkNormalSave each fill result and
     * number in their own way, as described there.
     */
    protected abstract static class CheckServerSaveCallback {

        abstract void callback(boolean result, int number, ServerResponseDeviceChange responseDeviceChange);
    }

}
