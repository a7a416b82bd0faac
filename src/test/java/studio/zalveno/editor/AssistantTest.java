/*
 * Exercises Desktop's bridge end to end against a local server from stubs.Assistant. Each test
 * calls bridge.api, and call() then idles the main looper and polls the WebView's last evaluated
 * script until a zalvenoReply for the same request id appears. The server's address reaches the
 * app through the zalveno.api system property, which is set for each test and cleared afterwards.
 * signIn() chains the code and verify endpoints into a token, which the account, chat, settle and
 * logout checks then pass on.
 */
package studio.zalveno.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.Assistant;

/** Desktop's Bridge.api against the assistant stand-in, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    /**
     * Group 1 is the request id as a quoted JSON string, matched lazily so it stops at its closing
     * quote. Group 2 is the HTTP status. Group 3 is the body, itself a quoted string holding JSON,
     * so it is unquoted with JSONTokener before it is parsed as an object.
     */
    static final Pattern REPLY = Pattern.compile("window\\.zalvenoReply\\((\".*?\"),(\\d+),(\".*\")\\)");
    final Assistant assistant;
    final Desktop desktop = Robolectric.buildActivity(Desktop.class).setup().get();
    final ShadowWebView web = shadowOf(desktop.web);
    final Desktop.Bridge bridge = (Desktop.Bridge) web.getJavascriptInterface("ZalvenoHost");

    public AssistantTest() throws Exception {
        // Port 0 leaves the choice of a free port to the system, and the real port is read back
        // from the server's address.
        assistant = new Assistant(0);
        // Field initializers have already set up Desktop when this runs, so the address only has
        // to be in place before the first request is sent.
        System.setProperty("zalveno.api", "http://127.0.0.1:" + assistant.server.getAddress().getPort());
    }

    @After public void stop() {
        assistant.server.stop(0);
        // Cleared so that no later test class inherits this server's address.
        System.clearProperty("zalveno.api");
    }

    /** What the page's zalvenoReply gets for the request: its status, then its body. */
    Object[] call(String id, String endpoint, String body, String token) throws Exception {
        bridge.api(id, endpoint, body, token);
        // Up to 250 rounds of 20 ms, about five seconds. Each round runs posted main-thread work,
        // because the reply script is evaluated there; a reply carrying another id leaves the loop
        // polling.
        for (int wait = 0; wait < 250; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Matcher reply = REPLY.matcher(String.valueOf(web.getLastEvaluatedJavascript()));
            if (reply.matches() && new JSONTokener(reply.group(1)).nextValue().equals(id))
                return new Object[] {Integer.parseInt(reply.group(2)), new JSONObject((String) new JSONTokener(reply.group(3)).nextValue())};
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + id);
    }

    String signIn() throws Exception {
        assertEquals(200, call("code-1", "code", "{\"email\":\"reem@zalveno.example\"}", "")[0]);
        String code = assistant.codes.get("reem@zalveno.example");
        // A wrong code must be refused with 401 before the right one, read from the server's
        // issued codes, is accepted.
        assertEquals(401, call("verify-1", "verify", "{\"email\":\"reem@zalveno.example\",\"code\":\"x\"}", "")[0]);
        Object[] verified = call("verify-2", "verify", "{\"email\":\"reem@zalveno.example\",\"code\":\"" + code + "\"}", "");
        assertEquals(200, verified[0]);
        return ((JSONObject) verified[1]).getString("token");
    }

    @Test public void signInReachesThePageAndLogoutEndsIt() throws Exception {
        // An address with no domain part is refused with 400 before any sign-in takes place.
        assertEquals(400, call("code-0", "code", "{\"email\":\"reem\"}", "")[0]);
        String token = signIn();
        Object[] account = call("account-1", "account", "{}", token);
        assertEquals(200, account[0]);
        assertEquals("reem@zalveno.example", ((JSONObject) account[1]).getString("email"));
        assertEquals(200, call("logout-1", "logout", "{}", token)[0]);
        // The same token is refused once it has been logged out.
        assertEquals(401, call("account-2", "account", "{}", token)[0]);
    }

    @Test public void chatRepliesFromTheMessageAndTheDesign() throws Exception {
        String design = "{\"title\":\"إعلان\",\"w\":1080,\"h\":1080,\"layers\":[{\"type\":\"text\",\"value\":\"تخفيضات\"}]}";
        Object[] chat = call("chat-1", "chat", "{\"message\":\"اقترح لونًا\",\"design\":" + design + "}", signIn());
        assertEquals(200, chat[0]);
        String reply = ((JSONObject) chat[1]).getString("reply");
        // The reply must echo both the user's message and the design's title; the reply is passed
        // as the assertion message so that a failure shows it.
        assertTrue(reply, reply.contains("اقترح لونًا") && reply.contains("إعلان"));
    }

    @Test public void settleIsAnsweredUnpaid() throws Exception {
        Object[] settle = call("settle-1", "settle", "{}", signIn());
        assertEquals(402, settle[0]);
        assertTrue(((JSONObject) settle[1]).has("error"));
    }

    @Test public void requestsOutsideTheListAreDropped() throws Exception {
        bridge.api("admin-1", "admin", "{}", "");
        bridge.api("bad id!", "account", "{}", "");
        // No reply is awaited here, so a fixed pause gives any stray request time to come back
        // before the looper is idled and the test checks that no script was evaluated at all.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test public void anUnreachableServerIsAnswered503() throws Exception {
        // Stopping the server first makes the connection fail, and the bridge still answers that
        // with a 503 and a fixed message.
        assistant.server.stop(0);
        Object[] reply = call("code-9", "code", "{\"email\":\"reem@zalveno.example\"}", "");
        assertEquals(503, reply[0]);
        assertEquals("تعذر الاتصال بخادم ZALVENO.", ((JSONObject) reply[1]).getString("error"));
    }
}
