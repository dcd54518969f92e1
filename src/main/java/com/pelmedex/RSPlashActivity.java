/*
 * Runs the launch screen. It makes sure the bundled main.obb asset sits in the app's OBB
 * directory, and meanwhile walks the user through runtime permissions before showing a splash ad.
 * Extraction runs in an AsyncTask whose result reaches onStorageChecked on the UI thread, while
 * the permission flow ends in showSplash, which asks AdInstanceImpl for the ad. Both paths meet in
 * jumpIfReady, so the game starts after whichever finishes last. If storage fails the screen stays
 * on an error text; if required permissions are refused it opens the app's system settings and
 * closes.
 */
package com.pelmedex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renratia.activity.RenraTiaNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts RenraTiaNativeActivity only when the OBB is in place (storageReady) and the splash ad has
 * ended (canJumpImmediately). The jumped flag makes this happen once.
 */
public class RSPlashActivity extends Activity {
    private FrameLayout rootLayout = null;
    private ViewGroup splashLayout = null;
    private RelativeLayout adContainer = null;
    private LinearLayout permissionLayout = null;
    private boolean storageReady = false;
    private boolean adRequested = false;
    private boolean jumped = false;
    TextView statusText = null;
    private boolean requirePermission = false;
    /**
     * A click, a failure or a dismissal all count as the ad ending; onAdShow changes nothing.
     */
    AdInstanceImpl.AdCallback adCallback = new AdInstanceImpl.AdCallback() {
        @Override
        public void onAdShow() {
        }

        @Override
        public void onAdClicked() {
            onAdFinished();
        }

        @Override
        public void onAdFailed() {
            onAdFinished();
        }

        @Override
        public void onAdDismissed() {
            onAdFinished();
        }
    };
    /**
     * Becomes true only through onAdFinished and is never reset.
     */
    public boolean canJumpImmediately = false;

    /**
     * Resolves view IDs by name at runtime from the package's resources; getIdentifier gives 0
     * when no such ID exists.
     */
    private int getIdByName(String name) {
        Resources r = this.getResources();
        return r.getIdentifier(name, "id", this.getPackageName());
    }

    /**
     * Filled by requestRequiredPermissions and read later by the explanation's OK button, so that
     * button depends on this list having been built first.
     */
    List<String> pendingPermissions;

    @TargetApi(Build.VERSION_CODES.M)
    private void requestRequiredPermissions() {
        pendingPermissions = new ArrayList<String>();

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        // Nothing is missing, so the explanation and the request are skipped.
        if (pendingPermissions.size() == 0) {
            showSplash();
            return;
        }

        SharedPreferences sp = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        boolean isFirst = sp.getBoolean("rs_first", true);
        // The flag is cleared before the explanation shows, so it appears on the first launch
        // only, even if the user exits from it.
        sp.edit().putBoolean("rs_first", false).commit();
        if (isFirst) {
            showPermissionExplanation();
            return;
        }

        // On later launches the system request happens only when ads may be shown and the stored
        // require_permission flag is set; location is asked for only on this path. Otherwise the
        // splash shows without asking.
        if (AdInstanceImpl.okToShowAd(this) && requirePermission) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            String r[] = new String[pendingPermissions.size()];
            pendingPermissions.toArray(r);
            // Request code 1024 is what onRequestPermissionsResult checks for.
            requestPermissions(r, 1024);
        } else {
            showSplash();
        }
    }

    /**
     * On failure storageReady stays false, so jumpIfReady is never called and the screen keeps the
     * low-storage message.
     */
    private void onStorageChecked(boolean bSuc) {
        if (!bSuc) {
            Toast.makeText(this, "存储空间不够", Toast.LENGTH_LONG).show();
            statusText.setText("存储空间不足，启动失败，请确保有足够内存空间");
        } else {
            storageReady = true;
            jumpIfReady();
        }
    }

    /**
     * An empty result array counts as all granted.
     */
    private boolean allGranted(int[] perms) {
        for (int i : perms) {
            if (i == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    ExtractTask extractTask = null;

    /**
     * getAdConfig runs before extraction starts; the null check keeps at most one task per
     * activity.
     */
    private void startExtraction() {
        AdInstanceImpl.getAdConfig(this);
        if (extractTask == null) {
            extractTask = new ExtractTask();
            extractTask.execute(this);
        }
    }

    /**
     * Work happens off the UI thread in doInBackground; onPostExecute hands the result to
     * onStorageChecked on the UI thread.
     */
    public class ExtractTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... p) {
            Log.i("AdInstanceImpl", "ExtractTask begin");
            return extractObb(p[0]);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            Log.i("AdInstanceImpl", "ExtractTask onPostExecute");
            onStorageChecked(b);
        }
    }

    private static boolean extractObb(Context act) {
        boolean bRet = false;
        String packageName = act.getPackageName();
        File saveToFile = null;
        InputStream assetsFileInputStream = null;
        FileOutputStream saveToFileStream = null;

        try {
            // The target name is built from the version code and package, e.g. version 12 of
            // com.pelmedex gives main.12.com.pelmedex.obb.
            saveToFile = new File(act.getObbDir(), "main." + act.getPackageManager().getPackageInfo(packageName, 0).versionCode + "." + packageName + ".obb");
            assetsFileInputStream = act.getAssets().open("main.obb");

            // available() is taken as the asset's full size and compared with file lengths below.
            int assetsFileLength = assetsFileInputStream.available();
            if (saveToFile.exists()) {
                if (saveToFile.length() == assetsFileLength) {
                    // This early return still passes through finally, which closes the asset
                    // stream.
                    return true;
                }
                saveToFile.delete();
            }

            // reuse a leftover file of matching size, remove everything else
            File dir = act.getObbDir();
            File[] listOfFiles = dir.listFiles();
            if (listOfFiles.length > 0) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    if (!bRet && listOfFiles[i].length() == assetsFileLength) {
                        // After a successful rename the old path no longer exists, so the check
                        // below skips it and only the other files are deleted.
                        listOfFiles[i].renameTo(saveToFile);
                        bRet = true;
                    }
                    if (listOfFiles[i].exists()) {
                        listOfFiles[i].delete();
                    }
                }
            }

            if (bRet) {
                return true;
            }
            saveToFileStream = new FileOutputStream(saveToFile);
            byte[] bytes = new byte[1024];
            int len = 0;
            // Copies in 1 KB chunks until read returns no more bytes.
            while ((len = assetsFileInputStream.read(bytes)) > 0) {
                saveToFileStream.write(bytes, 0, len);
            }
            return true;
        } catch (Exception e) {
            // A partly written target is removed so the next launch does not treat it as complete.
            if (saveToFile != null && saveToFile.exists()) {
                saveToFile.delete();
            }
            return false;
        } finally {
            try {
                if (assetsFileInputStream != null) {
                    assetsFileInputStream.close();
                }
                if (saveToFileStream != null) {
                    saveToFileStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the UI thread as a fast check: an existing target of the asset's size reports
     * success at once, anything else starts the background extraction.
     */
    private void checkObb() {
        String packageName = this.getPackageName();

        int versionCode = 0;
        int assetsFileLength = 0;
        try {
            // If the lookup fails versionCode stays 0 and the name becomes main.0.<package>.obb,
            // which extractObb would not produce.
            versionCode = this.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
        }
        File saveToFile = new File(this.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
        try {
            InputStream assetsFileInputStream = this.getAssets().open("main.obb");
            assetsFileLength = assetsFileInputStream.available();
            assetsFileInputStream.close();
        } catch (IOException e) {
        }
        // If the asset could not be opened its length stays 0, so only an empty target file would
        // match.
        if (saveToFile.exists() && saveToFile.length() == assetsFileLength) {
            onStorageChecked(true);
        } else {
            startExtraction();
        }
    }

    private void jumpIfReady() {
        (new Exception()).printStackTrace();
        Log.e("AdInstanceImpl", "   canJump:" + canJumpImmediately);
        // The jump needs storage, the ad's end and no earlier jump; FLAG_ACTIVITY_NEW_TASK starts
        // the game activity and this screen finishes.
        if (!jumped && storageReady && canJumpImmediately) {
            Intent intent = new Intent(this, RenraTiaNativeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            Log.e("AdInstanceImpl", "final jump:");
            jumped = true;
        } else if (canJumpImmediately) {
            adContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void onAdFinished() {
        canJumpImmediately = true;
        jumpIfReady();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionExplanation() {
        // Uses the same ta_splashcontent1 view as statusText, so the policy text below replaces
        // the loading message until showSplash resets it.
        permissionLayout.setVisibility(View.VISIBLE);

        TextView t0 = (TextView) findViewById(getIdByName("ta_splashtitle"));
        t0.setText("感谢您使用" + this.getTitle() + "APP");
        TextView t1 = (TextView) findViewById(getIdByName("ta_splashcontent1"));
        SpannableString span = new SpannableString("我们依据最新的监管要求更新了本应用的《隐私政策》和《用户协议》，请确认您进入应用前已阅读并同意其中的内容。");
        // Character offsets 18 to 24 and 25 to 31 (end exclusive) cover the two bracketed titles
        // in the message; the URLs end in the PRODUCT metadata value.
        span.setSpan(new URLSpan("http://product.vendor.example/privacy/" + getProductName(this) + ".html"), 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new URLSpan("http://product.vendor.example/user/" + getProductName(this) + ".html"), 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        t1.setText(span);
        // LinkMovementMethod makes the URLSpans respond to taps.
        t1.setMovementMethod(LinkMovementMethod.getInstance());
        TextView t2 = (TextView) findViewById(getIdByName("ta_splashcontent2"));
        String text = "";
        text += getTitle().toString() + "需要您授权一下权限来保证正常使用：";
        text += "<strong><b>存储空间</b></strong>";
        text += "权限，方便保存游戏的资源配置；部分手机会需要获取";
        text += "<strong><b>设备信息</b></strong>";
        text += "权限";
        t2.setText(Html.fromHtml(text));


        Button okBtn = (Button) findViewById(getIdByName("ta_splashok"));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String r[] = new String[pendingPermissions.size()];
                pendingPermissions.toArray(r);
                // Asks for exactly the permissions collected earlier, under request code 1024.
                requestPermissions(r, 1024);
            }
        });

        TextView exitBtn = (TextView) findViewById(getIdByName("ta_splashexit"));
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RSPlashActivity.this.finish();
            }
        });
    }

    /**
     * adRequested makes the ad request happen once even if several paths reach here; when
     * showSplashAd returns false, onAdFinished marks the ad as ended right away.
     */
    private void showSplash() {
        permissionLayout.setVisibility(View.INVISIBLE);
        if (!adRequested) {
            statusText.setText("正在进行资源加载……");

            if (!AdInstanceImpl.showSplashAd(this, adContainer, adCallback)) {
                onAdFinished();
            }
            adRequested = true;
        }
    }

    /**
     * Returns null when the PRODUCT lookup fails, including when the app has no meta-data bundle.
     */
    public static String getProductName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("PRODUCT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adRequested = false;
        Log.d("splash_debug", "RsPlashActivity onCreate");
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);

        //插入splash提示层 begin
        splashLayout = (ViewGroup) this.getLayoutInflater().inflate(this.getResources().getIdentifier("ta_splash", "layout", this.getPackageName()), null);
        rootLayout.addView(splashLayout);
        // statusText and the permission layout are looked up after the inflated layout is added,
        // since findViewById searches the content view.
        statusText = (TextView) findViewById(getIdByName("ta_splashcontent1"));
        permissionLayout = (LinearLayout) findViewById(getIdByName("ta_splashpermission"));
        statusText.setText("正在进行资源加载……");
        //插入splash提示层 end
        rootLayout.setBackgroundColor(0xff000102);
        // Added after the splash layout, so the ad container sits above it in the FrameLayout.
        adContainer = new RelativeLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(adContainer, params);

        // Storage checking starts before the permission flow, so extraction can run while the user
        // answers dialogs or watches the ad.
        checkObb();

        SharedPreferences sp = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        requirePermission = sp.getBoolean("require_permission", false);
        // Runtime permissions exist only from Android M on; older versions go straight to the
        // splash ad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRequiredPermissions();
        } else {
            showSplash();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The splash shows when the request was cancelled (empty array), when everything under
        // 1024 was granted, or when permissions are not required. With require_permission false
        // even a refusal continues to the ad.
        if (permissions.length == 0 ||
                (requestCode == 1024 && allGranted(grantResults)) ||
                !requirePermission) {
            showSplash();
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            // Opens this app's system settings page so the user can grant permissions by hand;
            // this screen then finishes.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            this.startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
