/*
 * Hosts one WebView whose start address is fetched from a portal server, and keeps a full-screen
 * registration dialog in front of it until a nickname and date of birth are saved.
 * SharedPreferences hold the portal address, a generated persistent key, the saved registration
 * and the last fetched site URL, and most methods read them from there. Registration is sent as
 * JSON on a single background executor; only when the server answers ok does the main thread store
 * the values, tag the OneSignal user and copy them into the page's localStorage. After each page
 * load the WebView client re-checks registration and injects device info, while non-web schemes
 * are handed to other apps. A JavaScript bridge gives pages the push id, device data and toasts.
 */
package com.example.CasCneW2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Single-thread executor, so the URL fetch and registration posts run one at a time in
     * submission order; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post their results here because views and Toasts must be touched on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Guards against stacking a second registration dialog; it is set when the dialog is built and
     * cleared before every dismissal path.
     */
    private volatile boolean regDialogShowing = false;

    // Sayfaların çağırdığı köprü ve WebView'da şu an açılan sayfa
    private final AndroidBridge pageBridge = new AndroidBridge();
    /**
     * Set in onPageStarted and read by isSitePage to decide whether calls from the page's bridge
     * are honored.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a WebView with id webView, which is looked up just below.
        setContentView(R.layout.activity_main);

        // Android 13+ bildirim izni
        ensureNotificationPermission();

        webView = findViewById(R.id.webView);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setLoadWithOverviewMode(true);
        // Together with overview mode, the page is laid out at its viewport width and then zoomed
        // out to fit the screen.
        ws.setUseWideViewPort(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // window.open / target=_blank için
        ws.setSupportMultipleWindows(true);
        // Both settings are needed for window.open and target=_blank to reach onCreateWindow below
        // instead of being ignored.
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        // üçüncü taraf çerezlere izin ver
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // This client keeps http(s) navigation inside, hands other schemes to apps, and re-checks
        // registration and injects device info after every page.
        webView.setWebViewClient(new InsideWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("MainActivity", "JS: " + cm.message() + " @" + cm.sourceId() + ":" + cm.lineNumber());
                // Mirrors page console output to logcat with its source and line, then keeps the
                // default handling.
                return super.onConsoleMessage(cm);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // target=_blank / window.open yakalama: yeni pencere açmayı engelle, mevcut WebView'da aç
                try {
                    // A throwaway WebView is handed back as the new window; its first
                    // onPageStarted reveals the target URL, which is then loaded in the main view
                    // instead.
                    WebView child = new WebView(view.getContext());
                    child.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView v, String url, Bitmap favicon) {
                            if (url != null && !url.trim().isEmpty()) {
                                Log.d("MainActivity", "onCreateWindow intercepted url=" + url);
                                // Posted so the load happens after the child's callback returns,
                                // not from inside it.
                                view.post(() -> view.loadUrl(url));
                            }
                            // The child is never attached to the screen, so it is destroyed once
                            // its URL has been captured.
                            try { v.destroy(); } catch (Throwable ignored) {}
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(child);
                    // Sending the message completes the window handshake; returning true reports a
                    // window was made, while false on any exception drops the request.
                    resultMsg.sendToTarget();
                    return true;
                } catch (Throwable t) {
                    Log.w("MainActivity", "onCreateWindow error", t);
                    return false;
                }
            }
        });

        // Web sayfasına Android köprüsü
        webView.addJavascriptInterface(pageBridge, "AndroidBridge");

        // state restore yoksa webview url'sini çek
        if (savedInstanceState != null) {
            // The bundle written by onSaveInstanceState; restoreState returns null when nothing
            // could be restored, and then the fresh URL fetch below runs instead.
            Bundle webState = savedInstanceState.getBundle("state_webview");
            if (webState != null && webView.restoreState(webState) != null) {
                // açılır açılmaz da kayıt yoksa zorla
                maybeForceRegistration();
                // Skipping the fetch keeps the restored page and back history instead of replacing
                // them with the start URL.
                return;
            }
        }

        // Asynchronous: the page loads later on the main thread, so the registration dialog can
        // appear before any page does.
        fetchWebViewUrlAndLoad(portal() + "/pcadm/get-webview-url.php");

        // açılır açılmaz da kullanıcı veri girmemişse zorla
        maybeForceRegistration();
    }

    @Override
    protected void onResume() {
        // Catches the return from the browser opened by the dialog's register link, when nothing
        // has been saved yet.
        super.onResume();
        // Kullanıcı tarayıcıdan dönerse burada da kontrol et
        maybeForceRegistration();
    }

    /**
     * Registered as a field initializer because launchers must exist before the activity is
     * started; the result is only logged and a denial blocks nothing.
     */
    private final ActivityResultLauncher<String> notifPermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                Log.d("MainActivity", "POST_NOTIFICATIONS granted=" + isGranted);
            });

    private void ensureNotificationPermission() {
        // API 33 is the first level where POST_NOTIFICATIONS is a runtime permission, so earlier
        // versions request nothing.
        if (Build.VERSION.SDK_INT >= 33) {
            int ok = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (ok != PackageManager.PERMISSION_GRANTED) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    // ================== Registration (Nick + DOB) ==================

    private SharedPreferences prefs() {
        // One private file holds portal_url, persistent_key, app_nickname, app_dob and
        // webview_url.
        return getSharedPreferences("app_prefs", MODE_PRIVATE);
    }

    // Site's server address; the portal_url setting points it elsewhere (a stand-in on this machine)
    private String portal() {
        // Every server URL in this class is this value plus a path, so a stored portal_url
        // redirects all of them at once.
        return prefs().getString("portal_url", "https://portal.example");
    }

    /**
     * Creates a random UUID the first time, or when the stored value is blank, and keeps it; the
     * same key goes into the registration payload, the OneSignal login and localStorage.
     */
    private String getPersistentKey() {
        String pk = prefs().getString("persistent_key", null);
        if (pk == null || pk.trim().isEmpty()) {
            pk = UUID.randomUUID().toString();
            // apply writes in the background, but the new key is returned at once, so callers
            // never wait on disk.
            prefs().edit().putString("persistent_key", pk).apply();
        }
        return pk;
    }

    private String getNick() {
        return prefs().getString("app_nickname", "");
    }

    private String getDob() {
        return prefs().getString("app_dob", "");
    }

    private boolean hasRegistration() {
        // Both values must be non-blank after trimming, so whitespace alone counts as missing.
        return !getNick().trim().isEmpty() && !getDob().trim().isEmpty();
    }

    /**
     * Called from onCreate, onResume, onPageFinished, the back button and the dialog's dismiss
     * listener; runOnUiThread lets any of them call it from any thread.
     */
    private void maybeForceRegistration() {
        if (hasRegistration()) return;
        if (regDialogShowing) return;
        runOnUiThread(this::showRegistrationDialog);
    }

    private void showRegistrationDialog() {
        // Checked again because two queued calls can both pass the check in maybeForceRegistration
        // before either one runs.
        if (regDialogShowing) return;
        regDialogShowing = true;

        // Multiplying by density turns dp into pixels, e.g. 18 dp at density 2.0 gives 36 px of
        // padding.
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setPadding((int)(18*dp), (int)(18*dp), (int)(18*dp), (int)(18*dp));

        // Full-screen gradient from top-left to bottom-right behind the white card.
        GradientDrawable overlayBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF102906, 0xFF8B7E33}
        );
        overlay.setBackground(overlayBg);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding((int)(20*dp), (int)(20*dp), (int)(20*dp), (int)(18*dp));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFFFFFFFF);
        cardBg.setCornerRadius((int)(18*dp));
        card.setBackground(cardBg);

        int screenW = getResources().getDisplayMetrics().widthPixels;
        int maxW = (int) (520 * dp);
        // Card is 96% of the screen width but at most 520 dp; e.g. 1080 px at density 3 gives
        // min(1560, 1036.8) = 1036 px.
        int cardW = (int) Math.min(maxW, screenW * 0.96f);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;

        // logo + marka
        LinearLayout brandRow = new LinearLayout(this);
        brandRow.setOrientation(LinearLayout.HORIZONTAL);
        brandRow.setGravity(Gravity.CENTER);
        brandRow.setPadding(0, 0, 0, (int)(12*dp));

        ImageView logo = new ImageView(this);
        int logoSize = (int)(42 * dp);
        LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(logoSize, logoSize);
        lpLogo.rightMargin = (int)(10 * dp);
        logo.setLayoutParams(lpLogo);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Glide fetches the logo from the portal asynchronously, crops it to a circle and ties the
        // request to this activity's lifecycle.
        Glide.with(this)
                .load(portal() + "/go/images/nlogon.png")
                .circleCrop()
                .into(logo);

        TextView brandName = new TextView(this);
        brandName.setText("Appbrand");
        brandName.setTextSize(18);
        brandName.setTypeface(null, Typeface.BOLD);
        brandName.setTextColor(0xFF000000);

        brandRow.addView(logo);
        brandRow.addView(brandName);

        // başlık
        TextView title = new TextView(this);
        title.setText("Sitemizdeki Kayıtlı Bilgilerinizi Girin");
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(0xFF000000);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, (int)(8*dp));

        TextView info = new TextView(this);
        info.setText("Sitemizde kayıtlı kullanıcı adınızı (nickname) ve doğum tarihinizi giriniz.");
        info.setTextSize(13);
        info.setTextColor(0xFF222222);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, 0, 0, (int)(10*dp));

        TextView regLink = new TextView(this);
        regLink.setText("Henüz sitemizde hesabınız yoksa, buradan kayıt olabilirsiniz.");
        regLink.setTextSize(12);
        regLink.setTextColor(0xFF007BFF);
        regLink.setGravity(Gravity.CENTER);
        regLink.setPadding(0, 0, 0, (int)(14*dp));

        // inputlar
        TextView nickLbl = new TextView(this);
        nickLbl.setText("Nickname");
        nickLbl.setTextSize(13);
        nickLbl.setTextColor(0xFF111111);
        nickLbl.setPadding(0, 0, 0, (int)(4*dp));

        EditText nickEt = new EditText(this);
        nickEt.setHint("örn. mehmet-34");
        // Prefilled with any saved nickname, which is empty on the first run.
        nickEt.setText(getNick());
        nickEt.setTextColor(0xFF000000);
        nickEt.setHintTextColor(0xFF999999);
        nickEt.setPadding((int)(12*dp), (int)(10*dp), (int)(12*dp), (int)(10*dp));
        nickEt.setBackground(makeInputBg(dp));

        TextView dobLbl = new TextView(this);
        dobLbl.setText("Doğum Tarihi (GG/AA/YYYY)");
        dobLbl.setTextSize(13);
        dobLbl.setTextColor(0xFF111111);
        dobLbl.setPadding(0, (int)(10*dp), 0, (int)(4*dp));

        EditText dobEt = new EditText(this);
        dobEt.setHint("örn. 01/06/1995");
        dobEt.setText(getDob());
        dobEt.setTextColor(0xFF000000);
        dobEt.setHintTextColor(0xFF999999);
        dobEt.setPadding((int)(12*dp), (int)(10*dp), (int)(12*dp), (int)(10*dp));
        dobEt.setBackground(makeInputBg(dp));
        // Number keyboard only; the slashes come from the watcher below, and the 10-character
        // limit fits DD/MM/YYYY.
        dobEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        dobEt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });

        // DOB otomatik slash
        final TextWatcher[] twRef = new TextWatcher[1];
        // The one-element array lets the anonymous watcher refer to itself so it can detach and
        // reattach around its own setText.
        twRef[0] = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Detached while rewriting the text, since setText would otherwise call
                // afterTextChanged again recursively.
                dobEt.removeTextChangedListener(twRef[0]);

                String digits = s.toString().replaceAll("[^0-9]", "");
                if (digits.length() > 8) digits = digits.substring(0, 8);

                String formatted;
                // Rebuilds the text from at most eight digits: "0106" becomes "01/06", "010"
                // becomes "01/0" and "01061995" becomes "01/06/1995"; a deleted slash is put back
                // on the next change.
                if (digits.length() <= 2) formatted = digits;
                else if (digits.length() <= 4) formatted = digits.substring(0, 2) + "/" + digits.substring(2);
                else formatted = digits.substring(0, 2) + "/" + digits.substring(2, 4) + "/" + digits.substring(4);

                dobEt.setText(formatted);
                // The caret is always moved to the end, so editing in the middle of the date jumps
                // it there.
                dobEt.setSelection(formatted.length());

                dobEt.addTextChangedListener(twRef[0]);
            }
        };
        dobEt.addTextChangedListener(twRef[0]);
        // Setting the same text once runs the watcher on the prefilled value, so a saved date
        // shows in formatted form.
        dobEt.setText(dobEt.getText());

        // buton
        Button saveBtn = new Button(this);
        saveBtn.setText("Kaydet");
        saveBtn.setAllCaps(false);
        saveBtn.setTextSize(16);
        saveBtn.setTypeface(null, Typeface.BOLD);
        saveBtn.setTextColor(0xFFFFFFFF);
        saveBtn.setBackground(makePillButtonBg(dp));

        int bp = (int)(12*dp);
        saveBtn.setPadding(bp, bp, bp, bp);

        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveLp.topMargin = (int)(14*dp);

        card.addView(brandRow);
        card.addView(title);
        card.addView(info);
        card.addView(regLink);
        card.addView(nickLbl);
        card.addView(nickEt, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(dobLbl);
        card.addView(dobEt, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(saveBtn, saveLp);

        overlay.addView(card, cardLp);

        // Not cancelable, so back presses and outside taps leave it open; only the register link
        // and a successful save dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(overlay)
                .setCancelable(false)
                .create();

        // kayıt linki
        regLink.setOnClickListener(v -> {
            try {
                // The flag is cleared before dismissing; the dismiss listener then finds no saved
                // registration and queues the dialog again for when the user returns.
                regDialogShowing = false;
                dialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(portal() + "/pcadm/gbco.php"));
                startActivity(intent);
            } catch (Throwable ignored) {
                // Reached when no app can open the link; the flag is already cleared, so the
                // dialog is requested again.
                Toast.makeText(this, "Tarayıcı açılamadı.", Toast.LENGTH_SHORT).show();
                maybeForceRegistration();
            }
        });

        // kaydet
        saveBtn.setOnClickListener(v -> {
            // Both fields are trimmed here, and the trimmed values are the ones validated, sent
            // and stored.
            String nick = nickEt.getText().toString().trim();
            String dob  = dobEt.getText().toString().trim();

            if (!isValidNick(nick)) {
                Toast.makeText(this, "Geçerli bir Nickname girin.", Toast.LENGTH_LONG).show();
                return;
            }
            if (!isValidDob(dob)) {
                Toast.makeText(this, "Doğum tarihi GG/AA/YYYY formatında olmalı.", Toast.LENGTH_LONG).show();
                return;
            }

            // Runs on the main thread only after the server reports ok, so a failed request never
            // writes prefs and hasRegistration stays false.
            submitRegistration(nick, dob, () -> {
                prefs().edit()
                        .putString("app_nickname", nick)
                        .putString("app_dob", dob)
                        .apply();

                // OneSignal tag / external_id bağla (opsiyonel)
                try { new AndroidBridge().bindOneSignalUser(getPersistentKey(), nick, "android-app"); } catch (Throwable ignored) {}

                // Copies the same values into the current page's localStorage so the site can read
                // them.
                pushRegistrationToWebView(nick, dob);

                // The flag is cleared before dismissing, so the dismiss listener sees a saved
                // registration and does not reopen the dialog.
                regDialogShowing = false;
                dialog.dismiss();
            });
        });

        // Runs on every dismissal, whatever closed it, and reopens the dialog while nothing is
        // saved.
        dialog.setOnDismissListener(d -> {
            regDialogShowing = false;
            if (!hasRegistration()) maybeForceRegistration();
        });

        dialog.show();

        // The window exists only after show(); it is stretched full screen with a transparent
        // background so the gradient overlay fills it, and dimmed by 0.65.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.65f;
            dialog.getWindow().setAttributes(lp);
        }
    }

    private GradientDrawable makeInputBg(float dp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(12 * dp);
        gd.setStroke((int)(1 * dp), 0xFFDDDDDD);
        return gd;
    }

    private GradientDrawable makePillButtonBg(float dp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.BLACK);
        // A 999 dp radius is larger than half any normal button height, so both ends become
        // semicircles.
        gd.setCornerRadius(999 * dp);
        return gd;
    }

    /**
     * Accepts 1 to 100 trimmed characters from ASCII letters, digits, underscore, hyphen, dot and
     * Turkish letters; "mehmet-34" passes, while "mehmet 34" fails because of the space.
     */
    private boolean isValidNick(String n) {
        if (n == null) return false;
        String s = n.trim();
        if (s.length() < 1 || s.length() > 100) return false;
        return s.matches("^[A-Za-z0-9_\\-.ğüşöçıİĞÜŞÖÇ]{1,100}$");
    }

    private boolean isValidDob(String s) {
        if (s == null) return false;
        // The pattern is checked first so the parseInt calls below cannot throw.
        if (!s.matches("^\\d{2}/\\d{2}/\\d{4}$")) return false;
        String[] parts = s.split("/");
        int day = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int year = Integer.parseInt(parts[2]);
        // Each field is only checked against a fixed range: 31/02/2000 passes, while 00/05/2000,
        // 15/13/2000 and 01/01/1899 fail.
        return year >= 1900 && month >= 1 && month <= 12 && day >= 1 && day <= 31;
    }

    /**
     * Kayıt bilgilerini register_device.php'ye JSON olarak gönderir;
     * sunucu ok=true dönerse onSuccess ana thread'de çalışır.
     */
    private void submitRegistration(String nick, String dob, Runnable onSuccess) {
        // Runs on the single io thread, behind any URL fetch already queued.
        io.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String key = getPersistentKey();

                JSONObject payload = new JSONObject();
                payload.put("persistent_key", key);
                payload.put("nickname", nick);
                payload.put("dob", dob);
                payload.put("platform", "android-app");

                // Empty string when OneSignal has no push subscription yet, per getPlayerId.
                payload.put("push_player_id", new AndroidBridge().getPlayerId());

                // Opsiyonel metadata
                payload.put("device_model", new AndroidBridge().getDeviceModel());
                payload.put("os_version", "Android " + Build.VERSION.RELEASE);
                payload.put("app_version", new AndroidBridge().getAppVersion());
                payload.put("user_agent", System.getProperty("http.agent"));

                Log.d("MainActivity", "REGISTER_URL=" + portal() + "/pcadm/timer/register_device.php");
                Log.d("MainActivity", "REGISTER payload=" + payload);

                URL url = new URL(portal() + "/pcadm/timer/register_device.php");

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Redirects are not followed, so a 3xx counts as non-2xx and ends as a failure
                // below.
                conn.setInstanceFollowRedirects(false);

                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Writing the body opens the connection; the response code is read only after the
                // whole payload is sent.
                conn.getOutputStream().write(out);

                int code = conn.getResponseCode();
                // Non-2xx responses are read from the error stream so their JSON error body still
                // reaches the message mapping; a null stream becomes an empty one.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (is == null) is = new ByteArrayInputStream(new byte[0]);

                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                String body = sb.toString();
                Log.d("MainActivity", "REGISTER HTTP " + code + " body=" + body);

                JSONObject resp = null;
                // A body that is not JSON leaves resp null, which counts as failure below.
                try { resp = new JSONObject(body); } catch (Throwable e) {
                    Log.w("MainActivity", "REGISTER response is not JSON");
                }

                // Success needs both a 2xx status and "ok": true in the body; a 200 with ok false
                // or missing is a failure.
                boolean ok = (code >= 200 && code < 300) && resp != null && resp.optBoolean("ok", false);

                if (ok) {
                    main.post(onSuccess);
                } else {
                    // The error text comes from the body, or is "http_<code>" when the body was
                    // not JSON; e.g. an unparseable 502 ends as "Kayıt başarısız. (http_502)".
                    final String err = (resp != null) ? resp.optString("error", "") : ("http_" + code);

                    final String msg;
                    // Branches are tried in order, so a known error string or status 409 wins over
                    // later status checks, and 403 or 500 only apply when no earlier branch
                    // matched.
                    if ("nickname_in_use".equals(err) || code == 409) {
                        msg = "Bu kullanıcı adı başka bir hesap ile kayıtlı.";
                    } else if ("invalid_dob".equals(err) || code == 422) {
                        msg = "Doğum tarihi geçersiz.";
                    } else if ("missing_fields".equals(err) || "invalid_nickname".equals(err)) {
                        msg = "Nickname ve doğum tarihi zorunludur.";
                    } else if (code == 403) {
                        msg = "Erişim engellendi (403). Sunucu WAF/koruma olabilir.";
                    } else if (code == 500) {
                        msg = "Sunucu hatası (500). register_device.php loguna bakın.";
                    } else {
                        msg = "Kayıt başarısız. (" + err + ")";
                    }

                    // Only a toast is shown; the dialog stays open so the user can correct the
                    // fields and retry.
                    main.post(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
                }

            } catch (Throwable t) {
                // Any exception, including the 15-second connect or read timeouts, ends here and
                // shows only the exception's class name.
                Log.e("MainActivity", "submitRegistration EXCEPTION", t);
                main.post(() -> Toast.makeText(
                        this,
                        "Bağlantı hatası: " + t.getClass().getSimpleName(),
                        Toast.LENGTH_LONG
                ).show());
            } finally {
                // Runs on success, failure and exception alike.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Nothing happens once onDestroy has cleared webView; the try/catch inside the script swallows
     * storage errors in the page.
     */
    private void pushRegistrationToWebView(String nick, String dob) {
        if (webView == null) return;
        String js =
                "(function(){" +
                "try{" +
                "localStorage.setItem('persistent_key'," + toJS(getPersistentKey()) + ");" +
                "localStorage.setItem('app_nickname'," + toJS(nick) + ");" +
                "localStorage.setItem('app_dob'," + toJS(dob) + ");" +
                "}catch(e){}" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    // ================== Web'e native bilgileri enjekte et ==================

    private void injectNativeInfo() {
        // Called after every finished page, so the info is set again on each navigation.
        if (webView == null) return;

        String playerId = "";
        try {
            if (OneSignal.getUser() != null && OneSignal.getUser().getPushSubscription() != null) {
                String pid = OneSignal.getUser().getPushSubscription().getId();
                if (pid != null) playerId = pid;
            }
        } catch (Throwable ignored) {}

        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        String osVersion = "Android " + Build.VERSION.RELEASE;
        // Same fixed string that AndroidBridge.getAppVersion returns.
        String appVersion = "1.0.0";

        // Sets a global object first, then calls the page's optional __nativeBootstrap hook with
        // it; errors thrown by the hook are swallowed.
        String js =
            "window.__NATIVE_INFO__ = {" +
            "  platform:'android-app', " +
            "  player_id:" + toJS(playerId) + ", " +
            "  device_model:" + toJS(deviceModel) + ", " +
            "  os_version:" + toJS(osVersion) + ", " +
            "  app_version:" + toJS(appVersion) +
            "};" +
            "if (window.__nativeBootstrap) { try { window.__nativeBootstrap(window.__NATIVE_INFO__); } catch(e){} }";

        webView.evaluateJavascript(js, null);
    }

    // WebView'daki sayfa, portalın verdiği site adresiyle aynı host'ta mı
    private boolean isSitePage() {
        // Compares the host of the last fetched start URL with the current page's host, ignoring
        // case; a subdomain does not match, and a missing URL or page gives false.
        String site = Uri.parse(prefs().getString("webview_url", "")).getHost();
        String page = (pageUrl != null) ? Uri.parse(pageUrl).getHost() : null;
        return site != null && site.equalsIgnoreCase(page);
    }

    /**
     * Quotes the value for a JS string literal by escaping backslashes, single quotes and
     * newlines, so O'Neil becomes 'O\'Neil'; other characters pass through unchanged.
     */
    private String toJS(String s) {
        if (s == null) return "null";
        String esc = s
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n");
        return "'" + esc + "'";
    }

    // ================== Remote WebView URL ==================

    private void fetchWebViewUrlAndLoad(String apiUrl) {
        // A weak reference lets the activity be collected while the request is pending; the
        // main-thread step checks it before touching any view.
        final WeakReference<MainActivity> ref = new WeakReference<>(this);

        io.execute(() -> {
            String webviewUrl = null;
            HttpURLConnection conn = null;
            try {
                // Appends a timestamp parameter, with & when a query already exists, so no cache
                // can return an old answer.
                String bustUrl = apiUrl + (apiUrl.contains("?") ? "&" : "?") + "_cb=" + System.currentTimeMillis();
                URL url = new URL(bustUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // Unlike the registration post, this GET follows redirects.
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.addRequestProperty("Cache-Control", "no-cache");
                conn.addRequestProperty("Pragma", "no-cache");

                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    // No charset is given, so the platform default is used, which is UTF-8 on
                    // Android.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    // Prefers the "webview_url" key and falls back to "url"; with neither present
                    // the result is null and the toast below is shown.
                    webviewUrl = json.optString("webview_url", json.optString("url", null));
                } else {
                    Log.e("MainActivity", "HTTP error: " + code);
                }
            } catch (Exception e) {
                Log.e("MainActivity", "fetchWebViewUrlAndLoad error", e);
            } finally {
                if (conn != null) conn.disconnect();
            }

            final String finalUrl = webviewUrl;
            main.post(() -> {
                MainActivity act = ref.get();
                // Stops if the activity was collected, is finishing, or onDestroy already cleared
                // the WebView.
                if (act == null || act.isFinishing() || act.webView == null) return;

                if (finalUrl != null && !finalUrl.trim().isEmpty()) {
                    Log.d("MainActivity", "Loading webview url=" + finalUrl);
                    // Saved before loading so isSitePage has the site's host when the first page
                    // starts.
                    prefs().edit().putString("webview_url", finalUrl).apply();
                    webView.loadUrl(finalUrl);
                } else {
                    Toast.makeText(act, "WebView URL alınamadı!", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Decides which URLs stay in the WebView and triggers the per-page registration check and info
     * injection.
     */
    private class InsideWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = (request != null) ? request.getUrl() : null;
            return handleUrl(uri != null ? uri.toString() : null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        private boolean handleUrl(@Nullable String url) {
            // Returning false lets the WebView load the URL itself.
            if (url == null || url.trim().isEmpty()) return false;

            Uri uri;
            try { uri = Uri.parse(url); } catch (Throwable ignored) { return false; }

            String scheme = (uri.getScheme() != null) ? uri.getScheme().toLowerCase() : "";

            // Only http and https stay inside; every other scheme is handled below and returns
            // true.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return false;
            }

            // The BROWSABLE category with component and selector cleared means only activities
            // accepting browsable implicit intents can receive it; if none exists, the
            // browser_fallback_url extra is loaded instead.
            if ("intent".equals(scheme)) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        String fallback = intent.getStringExtra("browser_fallback_url");
                        if (fallback != null && !fallback.trim().isEmpty()) {
                            webView.loadUrl(fallback);
                        }
                    }
                } catch (Throwable ignored) {}
                // Always true, including when parsing fails, so the WebView never tries to load an
                // intent: URL itself.
                return true;
            }

            // Other schemes such as tel: or mailto: go to whatever app views them; true is
            // returned even when none does, so the WebView shows no error page.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Log.w("MainActivity", "No activity for: " + uri);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recorded when loading starts so page scripts that call the bridge are checked
            // against the new page's host.
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once per navigation, and both calls below tolerate
            // repeats.
            super.onPageFinished(view, url);
            Log.d("MainActivity", "onPageFinished url=" + url);

            // Kayıt yoksa zorla
            maybeForceRegistration();

            // Web tarafına player-id / device info bas
            injectNativeInfo();
        }
    }

    // ================== WebView Bridge ==================

    public class AndroidBridge {

        /**
         * Returns an empty string rather than null when there is no subscription or OneSignal
         * throws; native code and pages both call it.
         */
        @JavascriptInterface
        public String getPlayerId() {
            try {
                if (OneSignal.getUser() != null && OneSignal.getUser().getPushSubscription() != null) {
                    String pid = OneSignal.getUser().getPushSubscription().getId();
                    return (pid != null) ? pid : "";
                }
            } catch (Throwable ignored) {}
            return "";
        }

        @JavascriptInterface
        public void bindOneSignalUser(String persistentKey, String nickname, String platform) {
            try {
                // Calls through the instance registered with the WebView are honored only while
                // isSitePage is true; native code creates its own instances, which skip that
                // check.
                if (persistentKey == null || persistentKey.isEmpty()) return;
                // Sayfadan gelen çağrıyı yalnız sitenin kendi sayfası yapabilir
                if (this == pageBridge && !isSitePage()) return;

                // External ID bağla (PK)
                try { OneSignal.login(persistentKey); } catch (Throwable ignored) {}

                // Tag'ler (push targeted)
                try {
                    // Tags are added only when OneSignal returns a user; each failure is swallowed
                    // so login still stands.
                    if (OneSignal.getUser() != null) {
                        OneSignal.getUser().addTag("persistent_key", persistentKey);
                        if (nickname != null && !nickname.isEmpty())
                            OneSignal.getUser().addTag("nickname", nickname);
                        if (platform != null && !platform.isEmpty())
                            OneSignal.getUser().addTag("platform", platform);
                        else
                            OneSignal.getUser().addTag("platform", "android-app");
                    }
                } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void showToast(String msg) {
            if (msg == null || msg.trim().isEmpty()) return;
            // Bridge methods are called on a WebView background thread, so the toast is posted to
            // the UI thread.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show());
        }

        @JavascriptInterface
        public String getDeviceModel() { return Build.MANUFACTURER + " " + Build.MODEL; }

        @JavascriptInterface
        public String getAppVersion() { return "1.0.0"; }

        @JavascriptInterface
        public String getPlatform() { return "android-app"; }
    }

    @Override
    public void onBackPressed() {
        // Kayıt zorunluysa geri ile kaçmayı engelle
        if (!hasRegistration()) {
            // While unregistered, back never leaves the activity; it only re-shows the dialog if
            // it is missing.
            Toast.makeText(this, "Devam etmek için kayıt gerekli.", Toast.LENGTH_SHORT).show();
            maybeForceRegistration();
            return;
        }

        // Walks back through WebView history first and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (webView != null) {
            Bundle webBundle = new Bundle();
            // The history saved here is what onCreate restores under the same key.
            webView.saveState(webBundle);
            outState.putBundle("state_webview", webBundle);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Detaching the client stops page callbacks from reaching this activity; the null then
            // lets the bridge script, info injection and fetch callback detect the teardown.
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        // Interrupts a running fetch or registration and drops queued ones, so their main-thread
        // callbacks are never posted.
        io.shutdownNow();
        super.onDestroy();
    }
}
