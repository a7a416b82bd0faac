/*
 * Drives Desktop through the same surfaces its web page uses. The WebViewClient's request
 * interception serves the editor page and art and refuses everything else. The ZalvenoHost bridge
 * handles old designs, photos and staged exports, and the WebChromeClient supplies the chooser and
 * confirm hooks. Activity results are fed back with receiveResult, and the back, pause and
 * renderer-crash paths are checked through the scripts Desktop evaluates and the dialogs it shows.
 * Each test gets a fresh activity from the field initializers; one test changes the static default
 * user agent and restores it in a finally block.
 */
package studio.zalveno.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWebView;

/** Desktop driven as its web page drives it: requests, the bridge and the WebView's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class DesktopTest {
    /**
     * A name in UUID form, used for the design and photo files written below; a file such as
     * notes.txt is left out of the listing.
     */
    static final String UUID = "0b1c2d3e-4f50-6172-8394-a5b6c7d8e9f0";
    final ActivityController<Desktop> controller = Robolectric.buildActivity(Desktop.class).setup();
    final Desktop desktop = controller.get();
    final ShadowWebView web = shadowOf(desktop.web);
    final Desktop.Bridge bridge = (Desktop.Bridge) web.getJavascriptInterface("ZalvenoHost");

    /**
     * Calls the client's interception hook directly with a minimal GET request, so each URL is
     * answered by Desktop's own handler and never goes to the network.
     */
    WebResourceResponse get(String url) {
        return web.getWebViewClient().shouldInterceptRequest(desktop.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * Reads the whole response stream as UTF-8 text.
     */
    static String body(WebResourceResponse response) throws Exception { return new String(response.getData().readAllBytes(), "UTF-8"); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Idles the main looper after the click so that work the button posts has run before the next
     * assertion.
     */
    static void press(int which) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Each call consumes the next started intent, so consecutive calls return successive launches.
     */
    Intent started() { return shadowOf(desktop).getNextStartedActivity(); }

    @Test public void servesTheEditorPageAndRefusesAnythingElse() throws Exception {
        assertEquals("https://zalveno.example/index.html", web.getLastLoadedUrl());
        WebResourceResponse page = get("https://zalveno.example/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("zalvenoReady"));
        // The refused cases are a missing file, the right path on another host, a path climbing
        // out with "..", and an art name the library does not have. Each must come back as a 404
        // response rather than null.
        for (String refused : new String[] {"https://zalveno.example/missing.js", "https://other.example/index.html",
                "https://zalveno.example/../templates.json", "https://zalveno.example/art/unknown.svg"})
            assertEquals(refused, 404, get(refused).getStatusCode());
    }

    @Test public void servesArtFromTheLibrary() throws Exception {
        WebResourceResponse art = get("https://zalveno.example/art/whatsapp.svg");
        assertEquals("image/svg+xml", art.getMimeType());
        // Checks that the real art body was served by looking for a colour it contains.
        assertTrue(body(art).contains("#25d366"));
    }

    @Test public void listsAndReadsThePreviousEditorsDesigns() throws Exception {
        File designs = new File(desktop.getFilesDir(), "designs");
        designs.mkdirs();
        Files.writeString(new File(designs, UUID + ".json").toPath(), "{\"title\":\"قديم\"}");
        Files.writeString(new File(designs, "notes.txt").toPath(), "x");
        // Only the UUID-named JSON file is listed; notes.txt is skipped.
        assertEquals("[\"" + UUID + ".json\"]", bridge.legacyFiles());
        assertEquals("{\"title\":\"قديم\"}", bridge.legacyDoc(UUID + ".json"));
        // A name that climbs out of the designs folder returns an empty string instead of the
        // file's content.
        assertEquals("", bridge.legacyDoc("../" + UUID + ".json"));
    }

    @Test public void handsAPhotoOnAsADataUrl() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(new File(desktop.getFilesDir(), "photo-" + UUID + ".png").toPath(), png);
        String url = bridge.photo("photo-" + UUID + ".png");
        assertTrue(url.startsWith("data:image/png;base64,"));
        // The prefix "data:image/png;base64," is 22 characters long, so substring(22) leaves just
        // the Base64 payload, which must decode back to exactly the bytes written.
        assertArrayEquals(png, Base64.decode(url.substring(22), Base64.DEFAULT));
        // A file in the same folder that is not named as a photo gets an empty string.
        assertEquals("", bridge.photo("art-14001.db"));
    }

    @Test public void opensThePreviousEditor() {
        bridge.openLegacy();
        assertEquals(Studio.class.getName(), started().getComponent().getClassName());
    }

    @Test public void exportIsStagedThenWrittenWhereThePickerAnswers() throws Exception {
        // The name carries a folder, but the save dialog is offered only its last segment.
        assertTrue(bridge.begin("designs/شعار.png"));
        // begin refuses a second export while one is already staged.
        assertFalse("one export at a time", bridge.begin("other.png"));
        assertTrue(bridge.chunk(Base64.encodeToString("first ".getBytes(), Base64.NO_WRAP)));
        assertTrue(bridge.chunk(Base64.encodeToString("second".getBytes(), Base64.NO_WRAP)));
        bridge.finishExport("image/png");
        Intent save = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("شعار.png", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://documents/logo.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(desktop.getContentResolver()).registerOutputStream(uri, out);
        File staged = desktop.staged;
        // The staged file is captured first because Desktop clears the field once the copy is
        // done.
        shadowOf(desktop).receiveResult(save, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy into the picked document finishes off the test thread, so this polls staged for
        // up to 100 rounds of 20 ms.
        for (int wait = 0; wait < 100 && desktop.staged != null; wait++) Thread.sleep(20);
        // Both chunks must arrive in order in the picked stream, and the staging file must be
        // removed afterwards.
        assertEquals("first second", out.toString());
        assertFalse(staged.exists());
    }

    @Test public void cancelledOrAbortedExportLeavesNothingStaged() {
        assertTrue(bridge.begin("a.png"));
        // Aborting before any chunk clears the staging at once.
        bridge.abortExport();
        assertNull(desktop.staged);
        assertTrue(bridge.begin("b.png"));
        assertTrue(bridge.chunk("AAAA"));
        bridge.finishExport("image/png");
        File staged = desktop.staged;
        // A cancelled save dialog clears the staging too, and the later begin succeeds, which
        // shows the one-export lock was released.
        shadowOf(desktop).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertNull(desktop.staged);
        assertFalse(staged.exists());
        assertTrue(bridge.begin("c.png"));
    }

    @Test public void imageChooserAnswersThePickedUriOrNull() {
        // A one-element holder, so the lambda can record what the chooser callback was given.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        Uri picked = Uri.parse("content://pictures/1.png");
        web.getWebChromeClient().onShowFileChooser(desktop.web, callback, params);
        Intent pick = started();
        // The pick intent keeps the page's accepted MIME type.
        assertEquals("image/*", pick.getType());
        shadowOf(desktop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answer[0]);
        web.getWebChromeClient().onShowFileChooser(desktop.web, callback, params);
        // A cancelled pick hands the callback null, not an empty array.
        shadowOf(desktop).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test public void confirmIsSettledByEitherButton() {
        boolean[] confirmed = {false};
        // The listener receives the JsResult on confirm or cancel; getResult is true only after a
        // confirm.
        JsResult yes = new JsResult(result -> confirmed[0] = result.getResult());
        web.getWebChromeClient().onJsConfirm(desktop.web, "", "حذف؟", yes);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        // A shadow-backed JsResult records whether cancel was called.
        JsResult no = Shadow.newInstanceOf(JsResult.class);
        web.getWebChromeClient().onJsConfirm(desktop.web, "", "حذف؟", no);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((ShadowJsResult) Shadow.extract(no)).wasCancelled());
    }

    @Test public void backClosesADialogThenGoesHomeThenFlushesAndCloses() {
        desktop.onBackPressed();
        // The first back press asks the page whether a dialog is open. The page answering "true"
        // means it handled the press, so the activity stays.
        assertTrue(web.getLastEvaluatedJavascript().contains("dialog[open]"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(desktop.isFinishing());
        desktop.onBackPressed();
        // An answer of "false" makes Desktop ask the page to flush its work instead.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("window.zalvenoFlush?.()", web.getLastEvaluatedJavascript());
        assertFalse(desktop.isFinishing());
        // Only the flush's callback, answered here with null, finishes the activity, so the page
        // can save before it closes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(desktop.isFinishing());
    }

    @Test public void pauseFlushesThePage() {
        controller.pause();
        // Pausing asks the page to flush, the same call that back makes before closing.
        assertEquals("window.zalvenoFlush?.()", web.getLastEvaluatedJavascript());
    }

    @Test public void rendererCrashOffersToReopenOrGoToThePreviousEditor() {
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true tells the WebView the loss was handled, and Desktop drops its reference
        // to the dead view.
        assertTrue(web.getWebViewClient().onRenderProcessGone(desktop.web, detail));
        assertNull(desktop.web);
        assertEquals("تعذّر تشغيل محرّر التصميم", shadowOf(dialog()).getTitle());
        // The negative button opens the previous editor and closes this activity.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Studio.class.getName(), started().getComponent().getClassName());
        assertTrue(desktop.isFinishing());
    }

    @Test public void rendererCrashReopensTheEditor() {
        // A null detail is accepted as well.
        web.getWebViewClient().onRenderProcessGone(desktop.web, null);
        press(AlertDialog.BUTTON_POSITIVE);
        // Reopening builds a new WebView, which loads the editor page again. It is read through
        // controller.get() because the old field was cleared.
        assertEquals("https://zalveno.example/index.html", shadowOf(controller.get().web).getLastLoadedUrl());
    }

    @Test public void oldWebViewOffersTheStoreOrThePreviousEditor() {
        // The override makes the next WebView report an old engine version. The setting is static,
        // so the finally block restores it.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) Chrome/110.0.0.0 Mobile");
        try {
            Desktop old = Robolectric.buildActivity(Desktop.class).setup().get();
            assertEquals("تحديث محرّك العرض", shadowOf(dialog()).getTitle());
            // Once the engine is refused, no bridge is registered on the page.
            assertNull(shadowOf(old.web).getJavascriptInterface("ZalvenoHost"));
            press(AlertDialog.BUTTON_POSITIVE);
            Intent store = shadowOf(old).getNextStartedActivity();
            // The positive button leaves the app through a view intent, and the activity finishes
            // at once.
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(old.isFinishing());
        } finally {
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
    }
}
