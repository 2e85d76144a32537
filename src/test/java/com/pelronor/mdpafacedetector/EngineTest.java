/*
 * Robolectric tests for MainActivity, an MDActivity subtype, covering windows, the script bridge,
 * the back and menu keys, launch links, lifecycle and the page's file chooser. Most checks inspect
 * the last JavaScript string a window's WebView evaluated, read through its ShadowWebView via
 * page. bridge calls a method on the root page's script interface by reflection, then runs the
 * main looper forward so posted work completes. Tests that need a launch intent replace controller
 * before calling start.
 */
package com.pelronor.mdpafacedetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.pelronor.AppStateManager;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * JUnit makes a new test instance per test, so each test starts from a fresh controller unless
     * it assigns its own before start.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private MainActivity start() {
        // setup drives the activity through create, start, postCreate, resume and visible.
        return controller.setup().get();
    }

    public static ShadowWebView page(MDActivity activity, String window) {
        // findWindow returns null for an unknown or popped window, so this throws
        // NullPointerException in that case.
        return shadowOf(activity.findWindow(window).getMainWebview());
    }

    /** Calls the page's bridge object as the page's script does. */
    public static void bridge(MDActivity activity, String method, String... args) {
        // Always uses the root window's page, whichever window is on top.
        Object bridge = page(activity, "root").getJavascriptInterface("MDBridge");
        // Every argument is declared as String, so reflection finds the method with that many
        // String parameters.
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(String.class, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(bridge, method, params);
        // Runs main-looper tasks posted by the bridge, including any delayed up to 20 ms, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static MDWindow open(MDActivity activity, String name) {
        WindowParam param = new WindowParam();
        param.name = name;
        // The window name is the URL fragment; windowsOpenAreFoundAndPop checks this exact URL.
        param.url = "file:///android_asset/index.html#" + name;
        activity.startWindow(param);
        return activity.findWindow(name);
    }

    private static void back(Activity activity) {
        // Calls onBackPressed directly rather than dispatching a key event.
        activity.onBackPressed();
    }

    @Test
    public void startOpensTheRootWindowOnTheAppsPage() {
        MainActivity activity = start();
        MDWindow root = activity.findWindow("root");
        assertEquals(MainActivity.ROOT_URL, shadowOf(root.getMainWebview()).getLastLoadedUrl());
        assertEquals(root, activity.getTopWindow());
        // Without a launch link the scheme data is empty, not null.
        assertEquals("", activity.getSchemeData());
        System.out.println("Started: the root window shows " + shadowOf(root.getMainWebview()).getLastLoadedUrl());
    }

    @Test
    public void linksGoToEveryPageAndFireTheRegisteredCallbackInItsPageOnly() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife://order?id=7")));
        MainActivity activity = start();
        assertEquals("order?id=7", activity.getSchemeData());
        // The page opened at launch gets the link once it has loaded.
        MDWebview root = activity.findWindow("root").getMainWebview();
        // Robolectric loads no page, so the page-finished event is sent by hand to trigger
        // delivery of the pending link.
        shadowOf(root).getWebViewClient().onPageFinished(root, MainActivity.ROOT_URL);
        assertEquals("mdSetParam(\"appParam\",\"order?id=7\")", page(activity, "root").getLastEvaluatedJavascript());

        // Registers callback id "link" from the root page.
        bridge(activity, "registerCallback", "link");
        open(activity, "second");
        // A second link arrives while "second" is on top. The root page's registered callback gets
        // the link as JSON, and the top page gets mdSetParam.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife:pay")));
        assertEquals("pay", activity.getSchemeData());
        assertEquals("mdCallback(\"link\",\"{\\\"appParam\\\":\\\"pay\\\"}\",\"\")",
                page(activity, "root").getLastEvaluatedJavascript());
        assertEquals("mdSetParam(\"appParam\",\"pay\")", page(activity, "second").getLastEvaluatedJavascript());
    }

    @Test
    public void aPageCallingAnUnknownModuleGetsAnError() {
        MainActivity activity = start();
        bridge(activity, "call", "NoSuchModule", "detect", "{}", "cb");
        // The error goes in the third argument of mdCallback with empty data, so the page's
        // callback runs with an error.
        assertTrue(page(activity, "root").getLastEvaluatedJavascript().startsWith("mdCallback(\"cb\",\"\",\"call NoSuchModule.detect failed"));
    }

    @Test
    public void backClosesThePhotoBrowserThenTheTopPageThenTheWindowThenTheRootPage() {
        MainActivity activity = start();
        View photoBrowser = new View(activity);
        ((ViewGroup) activity.getTopWindow().getView()).addView(photoBrowser);
        // Setting this static field marks the photo browser as open, so the first back press
        // targets it.
        MDModlueUtil.PHOTOBROWSER_VIEW = photoBrowser;
        back(activity);
        // The first press removes the view from its parent and clears the field.
        assertNull(photoBrowser.getParent());
        assertNull(MDModlueUtil.PHOTOBROWSER_VIEW);

        MDWindow second = open(activity, "second");
        // With history in the top page, back calls goBack once and keeps the window.
        shadowOf(second.getMainWebview()).setCanGoBack(true);
        back(activity);
        assertEquals(1, shadowOf(second.getMainWebview()).getGoBackInvocations());
        assertEquals(second, activity.getTopWindow());

        shadowOf(second.getMainWebview()).setCanGoBack(false);
        // Without history, back pops the window and the root returns to the top.
        back(activity);
        assertEquals("root", activity.getTopWindow().getTag());

        // The root page goes back in its history rather than being asked to consume the key.
        page(activity, "root").setCanGoBack(true);
        back(activity);
        assertEquals(1, page(activity, "root").getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheLastPageAsksAgainAndASecondPressWithinTwoSecondsFinishes() throws Exception {
        MainActivity activity = start();
        // On the last page the first press shows the exit prompt toast instead of finishing.
        back(activity);
        assertEquals("再按一次返回退出程序", ShadowToast.getTextOfLatestToast());
        // A real 2.1-second sleep lets the two-second window lapse, so the next press counts as a
        // first press again and shows a second toast.
        Thread.sleep(2100);
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes right after the previous one, inside two seconds, so the activity
        // finishes.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheSplashFlowBackFinishesAtOnceAndTheWebViewsStay() {
        // With the extra set to false, one back press finishes at once and the root WebView
        // outlives destroy.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isShowSplashActivity", false));
        MainActivity activity = start();
        MDWebview root = activity.findWindow("root").getMainWebview();
        back(activity);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(shadowOf(root).wasDestroyCalled());
    }

    @Test
    public void destroyDestroysTheRootWindowsWebView() {
        MainActivity activity = start();
        MDWebview root = activity.findWindow("root").getMainWebview();
        controller.pause().stop().destroy();
        // In the default flow, destroy calls destroy on the root WebView.
        assertTrue(shadowOf(root).wasDestroyCalled());
    }

    @Test
    public void menuKeyGoesToTheTopWindowsPage() {
        MainActivity activity = start();
        open(activity, "second");
        // The menu key goes to the top window's page as mdEvent("keymenu"), not to the root page.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("mdEvent(\"keymenu\")", page(activity, "second").getLastEvaluatedJavascript());
    }

    @Test
    public void windowsOpenAreFoundAndPop() {
        MainActivity activity = start();
        MDWindow second = open(activity, "second");
        assertEquals(second, activity.getTopWindow());
        assertEquals("file:///android_asset/index.html#second", shadowOf(second.getMainWebview()).getLastLoadedUrl());
        // pop removes the top window, so findWindow no longer finds it.
        activity.pop();
        assertEquals("root", activity.getTopWindow().getTag());
        assertNull(activity.findWindow("second"));
    }

    @Test
    public void afterARestartOnlyTheLastWindowIsShown() {
        open(start(), "second");
        // After recreate both windows exist again, but only the last one opened is visible.
        MainActivity activity = controller.recreate().get();
        assertTrue(activity.findWindow("root").isHidden());
        assertFalse(activity.findWindow("second").isHidden());
    }

    @Test
    public void resumeAndPauseSetTheForegroundFlag() {
        start();
        // Resume sets the foreground flag in both MDModlueUtil and AppStateManager; pause clears
        // both.
        assertTrue(MDModlueUtil.isAppForeground());
        assertTrue(AppStateManager.getInstance().isForeground());
        controller.pause();
        assertFalse(MDModlueUtil.isAppForeground());
        assertFalse(AppStateManager.getInstance().isForeground());
    }

    /**
     * Counts onActivityResult deliveries. excuteCallback is overridden with an empty body so
     * callbacks have no effect.
     */
    static class CountingModule extends MDModule {
        int results;

        CountingModule(MDActivity activity) {
            super(activity, null);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results++;
        }

        @Override
        public void excuteCallback(String callbackId, String data, String error) {
        }
    }

    @Test
    public void aModuleRegisteredTwiceGetsTheResultOnceAndMustRegisterAgain() {
        MainActivity activity = start();
        CountingModule module = new CountingModule(activity);
        // The module starts two requests, codes 5 and 6, which are answered in reverse order. The
        // final count of 1 shows that only one answer reaches the module.
        module.startActivityForResult(new Intent("a"), 5);
        module.startActivityForResult(new Intent("b"), 6);
        shadowOf(activity).receiveResult(new Intent("b"), Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(new Intent("a"), Activity.RESULT_OK, null);
        assertEquals(1, module.results);
    }

    /**
     * Holds the last value the chooser callback delivered; null after a cancel.
     */
    private Uri[] chosen;

    /**
     * Opens the root page's file chooser with the given capture flag and accept type and returns
     * the intent the activity started for a result.
     */
    private Intent chooseFile(MainActivity activity, final boolean capture, final String type) {
        WebChromeClient client = page(activity, "root").getWebChromeClient();
        client.onShowFileChooser(activity.findWindow("root").getMainWebview(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // The tests below expect PICK, IMAGE_CAPTURE or CHOOSER, never this GET_CONTENT
            // intent, so the client builds its own intent.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileInputsGoToTheAlbumTheCameraOrTheChooserAndTheResultReachesThePage() {
        MainActivity activity = start();
        Uri picked = Uri.parse("content://media/external/images/media/1");
        Intent album = chooseFile(activity, false, "image/*");
        // An image type without capture goes to the album via ACTION_PICK, and the picked URI
        // reaches the page.
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen);

        Intent camera = chooseFile(activity, true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // With capture the camera writes to MDWebview.imageUri, and that URI is returned even when
        // the result has no data.
        assertEquals(MDWebview.imageUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{MDWebview.imageUri}, chosen);
        // A result intent without data also yields the camera URI.
        shadowOf(activity).receiveResult(chooseFile(activity, true, "image/*"), Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{MDWebview.imageUri}, chosen);

        Intent chooser = chooseFile(activity, false, "");
        // An empty accept type opens the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen);

        // A cancel hands null over, so that the page can ask again.
        shadowOf(activity).receiveResult(chooseFile(activity, false, "image/*"), Activity.RESULT_CANCELED, null);
        // After a cancel the static MDActivity.filePathCallback is also cleared.
        assertNull(chosen);
        assertNull(MDActivity.filePathCallback);
    }
}
