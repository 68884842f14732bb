package com.example.CasCneW2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new server on a free port for each test, so nicknames registered in one test are unknown
     * to the next.
     */
    private PortalStub portal;
    private Application app;

    @Before
    public void startPortal() throws Exception {
        portal = PortalStub.start(0);
        app = RuntimeEnvironment.getApplication();
        // MainActivity takes the portal address from this preference, so it must be set before any
        // launch.
        prefs().edit().putString("portal_url", portal.url()).commit();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void startLoadsThePageAddressFromThePortal() {
        MainActivity a = launch();
        WebView view = a.findViewById(R.id.webView);
        // The address comes back from the portal asynchronously, so nothing is loaded right after
        // launch.
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals(portal.url() + "/", shadowOf(view).getLastLoadedUrl());
        WebSettings s = view.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.supportMultipleWindows());
        assertTrue(shadowOf(view).getJavascriptInterface("AndroidBridge") instanceof MainActivity.AndroidBridge);
    }

    @Test
    public void startWithoutAnAddressToasts() {
        // With the server gone before launch, the address request fails, and this toast is the
        // only sign of it.
        portal.stop();
        launch();
        waitFor(() -> "WebView URL alınamadı!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationPermissionIsAskedOnceAndTheAnswerLogged() {
        MainActivity a = launch();
        // The first launch asks for POST_NOTIFICATIONS; Robolectric records the request, and the
        // test delivers the answer by calling the callback directly.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(logged("POST_NOTIFICATIONS granted=true"));

        // Once the permission is already granted, a new launch makes no request at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void registrationSavesBindsTheUserWritesLocalStorageAndCloses() {
        MainActivity a = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Back presses and outside taps can't dismiss the dialog.
        assertFalse(shadowOf(dialog).isCancelable());

        // The date is typed without slashes; the dialog rewrites "01061995" to "01/06/1995" in the
        // second field.
        submit("mehmet-34", "01061995");
        assertEquals("01/06/1995", views(EditText.class).get(1).getText().toString());
        // The dialog stays open until the registration answer has been handled, so the test pumps
        // the looper until it closes.
        waitFor(() -> !dialog.isShowing());

        SharedPreferences p = prefs();
        assertEquals("mehmet-34", p.getString("app_nickname", null));
        assertEquals("01/06/1995", p.getString("app_dob", null));
        String key = p.getString("persistent_key", null);
        // The persistent_key stored locally is also the OneSignal external id.
        assertEquals(key, OneSignal.getUser().getExternalId());
        assertEquals("mehmet-34", OneSignal.getUser().getTags().get("nickname"));
        assertEquals("android-app", OneSignal.getUser().getTags().get("platform"));
        // The key and birth date reach the page through evaluated JavaScript that writes them into
        // localStorage.
        String js = shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        assertTrue(js.contains("localStorage.setItem('persistent_key','" + key + "');"));
        assertTrue(js.contains("localStorage.setItem('app_dob','01/06/1995');"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedRegistrationToastsAndKeepsTheDialog() {
        launch();
        submit("ayse", "01/06/1995");
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After the first registration succeeds, the three prefs are removed so the next launch
        // behaves as unregistered.
        String firstKey = prefs().getString("persistent_key", null);
        prefs().edit().remove("app_nickname").remove("app_dob").remove("persistent_key").commit();

        launch();
        submit("ayse", "01/06/1995");
        // The portal still maps "ayse" to the first key, so its putIfAbsent returns a different
        // holder and it answers 409, shown as this toast.
        waitFor(() -> "Bu kullanıcı adı başka bir hesap ile kayıtlı.".equals(ShadowToast.getTextOfLatestToast()));
        // Whatever persistent_key holds now, it is not the first key.
        assertFalse(firstKey.equals(prefs().getString("persistent_key", null)));
        // "31/02/1990" has the right shape and isn't refused on the spot (hence waitFor); the
        // portal's STRICT dd/MM/uuuu parse rejects 31 February and answers 422, shown as this
        // toast.
        submit("zeynep", "31/02/1990");
        waitFor(() -> "Doğum tarihi geçersiz.".equals(ShadowToast.getTextOfLatestToast()));
        portal.stop();
        // With the portal stopped, the POST fails to connect, and the toast carries the
        // exception's simple class name.
        submit("zeynep", "01/06/1995");
        waitFor(() -> "Bağlantı hatası: ConnectException".equals(ShadowToast.getTextOfLatestToast()));

        // None of the three failures closes the dialog or saves the nickname.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(prefs().contains("app_nickname"));
    }

    @Test
    public void badNicknameOrDateStopsBeforeSending() {
        prefs().edit().putString("app_nickname", "ali").commit();
        launch();
        // A stored nickname pre-fills the first field; with no stored date the dialog still opens.
        assertEquals("ali", views(EditText.class).get(0).getText().toString());
        // A space isn't allowed in a nickname, and "32/01/1995" fails the day range. Both are
        // refused at once, so neither assertion needs waitFor.
        submit("a b", "01/06/1995");
        assertEquals("Geçerli bir Nickname girin.", ShadowToast.getTextOfLatestToast());
        submit("ali", "32/01/1995");
        assertEquals("Doğum tarihi GG/AA/YYYY formatında olmalı.", ShadowToast.getTextOfLatestToast());
        // Exactly these two toasts were shown, and the app's REGISTER payload log line never
        // appears.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(logged("REGISTER payload"));
    }

    @Test
    public void registrationLinkOpensTheSignUpPage() {
        MainActivity a = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the link closes the dialog and opens the portal's /pcadm/gbco.php page through
        // an ACTION_VIEW intent.
        link().performClick();
        assertFalse(dialog.isShowing());
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(portal.url() + "/pcadm/gbco.php", browser.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // here. The next tap therefore takes the failure branch: a toast, with the dialog shown
        // again.
        shadowOf(app).checkActivities(true);
        link().performClick();
        assertEquals("Tarayıcı açılamadı.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void dialogShowsThePortalLogo() {
        launch();
        ImageView logo = views(ImageView.class).get(0);
        // The logo is loaded in the background, so the ImageView only holds a BitmapDrawable after
        // the looper has run its result.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pageLoadInjectsNativeInfo() {
        WebView view = launch().findViewById(R.id.webView);
        // Calls onPageFinished by hand, since Robolectric's WebView never finishes a real load.
        shadowOf(view).getWebViewClient().onPageFinished(view, portal.url() + "/");
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // The prefix is matched character for character, including its runs of spaces.
        assertTrue(js.startsWith("window.__NATIVE_INFO__ = {  platform:'android-app',   player_id:'"
                + OneSignal.getUser().getPushSubscription().getId() + "', "));
        assertTrue(js.contains("device_model:'" + Build.MANUFACTURER + " " + Build.MODEL + "'"));
        assertTrue(js.contains("app_version:'1.0.0'};if (window.__nativeBootstrap) { try { window.__nativeBootstrap(window.__NATIVE_INFO__);"));
    }

    @Test
    public void linksAreRouted() {
        MainActivity a = launch();
        WebView view = a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        waitFor(() -> web.getLastLoadedUrl() != null);
        WebViewClient client = web.getWebViewClient();
        // A plain https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://portal.example/page"));

        String intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fportal.example%2Fapp;end";
        assertTrue(client.shouldOverrideUrlLoading(view, intentUrl));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        // tel: links go out as ACTION_VIEW intents and are reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // With no activity able to take them, the intent: URL falls back to its decoded
        // S.browser_fallback_url inside the WebView, and mailto: is only logged. Both still return
        // true.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, intentUrl));
        assertEquals("https://portal.example/app", web.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@portal.example"));
        assertTrue(logged("No activity for: mailto:a@portal.example"));

        // A popup request: onCreateWindow puts a new child WebView into the message's transport.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = view.new WebViewTransport();
        assertTrue(web.getWebChromeClient().onCreateWindow(view, false, true, open));
        WebView child = ((WebView.WebViewTransport) open.obj).getWebView();
        // The child's first page start is sent to the main WebView and shows up there only after
        // the main looper has run.
        shadowOf(child).getWebViewClient().onPageStarted(child, "https://portal.example/popup", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/popup", web.getLastLoadedUrl());

        // Console messages are logged as "JS: message @source:line".
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("hi", "page.js", 3, ConsoleMessage.MessageLevel.LOG));
        assertTrue(logged("JS: hi @page.js:3"));
    }

    @Test
    public void bridgeBindsTheUserAndServesThePage() {
        WebView view = launch().findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        waitFor(() -> web.getLastLoadedUrl() != null);
        // The page starts under the portal's address before the first bind; the WebView moves to
        // an outside site before the third.
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl() + "oyun", null);
        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) web.getJavascriptInterface("AndroidBridge");
        bridge.bindOneSignalUser("key-9", "deniz", null);
        bridge.bindOneSignalUser("", "other", "web");
        web.getWebViewClient().onPageStarted(view, "https://outside.example/", null);
        bridge.bindOneSignalUser("key-x", "other", "web");
        // Neither the empty key nor the call made from the outside page replaces the first
        // binding: key-9 is both the external id and the persistent_key tag.
        assertEquals("key-9", OneSignal.getUser().getExternalId());
        assertEquals("key-9", OneSignal.getUser().getTags().get("persistent_key"));
        assertEquals("deniz", OneSignal.getUser().getTags().get("nickname"));
        assertEquals("android-app", OneSignal.getUser().getTags().get("platform"));

        bridge.showToast("Merhaba");
        // Blank text shows nothing, so the toast count stays at one.
        bridge.showToast("  ");
        assertEquals("Merhaba", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(OneSignal.getUser().getPushSubscription().getId(), bridge.getPlayerId());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, bridge.getDeviceModel());
        assertEquals("1.0.0", bridge.getAppVersion());
        assertEquals("android-app", bridge.getPlatform());
    }

    @Test
    public void backNeedsRegistrationThenGoesBackInTheWebView() {
        MainActivity a = launch();
        // Before registration, back only shows a reminder toast and leaves the dialog and activity
        // in place.
        a.onBackPressed();
        assertEquals("Devam etmek için kayıt gerekli.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(a.isFinishing());

        prefs().edit().putString("app_nickname", "ali").putString("app_dob", "01/06/1995").commit();
        MainActivity registered = launch();
        // With both nickname and date stored, the second launch shows no dialog, so the count
        // stays at the first launch's one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowWebView web = shadowOf((WebView) registered.findViewById(R.id.webView));
        // With history, back goes one page back in the WebView; without it, the activity finishes.
        web.setCanGoBack(true);
        registered.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        registered.onBackPressed();
        assertTrue(registered.isFinishing());
    }

    @Test
    public void recreateRestoresTheWebViewOrAsksForTheAddressAgain() throws Exception {
        // the screen turns while the address is still on its way; the new screen asks again
        Bundle turned = new Bundle();
        // A bare socket plays a portal that hasn't answered yet: the first activity is set up,
        // saved and destroyed before the reply is written.
        try (ServerSocket slow = new ServerSocket(0)) {
            prefs().edit().putString("portal_url", "http://127.0.0.1:" + slow.getLocalPort()).commit();
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().saveInstanceState(turned).destroy();
            try (Socket call = slow.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(call.getInputStream()));
                // Reads the request up to the blank line that ends its headers, then answers with
                // HTTP/1.0 and no length, so closing the socket ends the body.
                while (!request.readLine().isEmpty()) { }
                call.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"webview_url\":\"" + portal.url() + "/\"}").getBytes());
            }
        }
        prefs().edit().putString("portal_url", portal.url()).commit();
        // The saved state holds no page, so the recreated activity must ask the portal for its
        // address again.
        ShadowWebView fresh = shadowOf((WebView) Robolectric.buildActivity(MainActivity.class).setup(turned).get().findViewById(R.id.webView));
        waitFor(() -> fresh.getLastLoadedUrl() != null);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView first = shadowOf((WebView) controller.get().findViewById(R.id.webView));
        waitFor(() -> first.getLastLoadedUrl() != null);
        // Gives the first WebView a history entry so its saved state has a page to restore.
        first.pushEntryToHistory(first.getLastLoadedUrl());
        // The portal is stopped before recreate, so the page can only come back from saved state,
        // and no address error toast may appear.
        portal.stop();
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView);
        // The sleep leaves time for any background request to fail before the looper runs its
        // results.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(portal.url() + "/", restored.getUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        controller.destroy();
        // Destroying the activity also destroys its WebView.
        assertTrue(shadowOf(restored).wasDestroyCalled());
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        // The same preferences file the app reads, so edits here change what the next launch sees.
        return app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** Types into the open registration dialog and taps "Kaydet". */
    private static void submit(String nickname, String dob) {
        // The first EditText is the nickname, the second the birth date, and the first Button
        // submits.
        views(EditText.class).get(0).setText(nickname);
        views(EditText.class).get(1).setText(dob);
        views(Button.class).get(0).performClick();
    }

    private static TextView link() {
        // Found by its text prefix; get() throws if the dialog has no such line.
        return views(TextView.class).stream().filter(t -> t.getText().toString().startsWith("Henüz")).findFirst().get();
    }

    /** The views of a type in the latest registration dialog, in layout order. */
    private static <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Starts from the dialog's own view and walks it depth-first, parents before children,
        // which gives layout order.
        collect(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    private static boolean logged(String message) {
        // Matches by prefix on the MainActivity tag, so messages with appended details still
        // count.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith(message));
    }

    /** Runs the main looper while the app's background work comes back, for 5 s at most. */
    private static void waitFor(BooleanSupplier done) {
        // At most 250 rounds of a 20 ms sleep plus a looper idle, about 5 s. The condition is
        // checked before each round, so a condition that already holds costs nothing.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
