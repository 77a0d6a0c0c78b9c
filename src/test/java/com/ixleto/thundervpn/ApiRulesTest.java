/*
 * Checks how ServerApi calls turn server replies into onError or onSuccess text and into saved
 * state. The stub server supplies language-dependent messages. A second loopback server supplies
 * failures, empty bodies, an error code, a stopped server and route lists with incomplete entries.
 * Each listener outcome is folded into one string, "ok:" or "error:" plus the message, and the
 * test waits on the main looper until it arrives. After each test the default locale is restored
 * and the extra server stopped.
 */
package com.ixleto.thundervpn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Consumer;

public class ApiRulesTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private HttpServer other;
    /**
     * These are volatile because the server's handler thread reads them while the test thread
     * changes them between calls.
     */
    private volatile String body = "";
    private volatile int code = 200;

    @After
    public void restore() {
        Locale.setDefault(locale);
        if (other != null) other.stop(0);
    }

    // A second loopback server answering every path with the Base64 of body, for replies the stub server never gives.
    private void serveOther() throws Exception {
        // Port 0 lets the system pick a free port; the domain saved afterwards points the app at
        // it.
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            // Replies go out Base64-encoded, and the JSON bodies below are still understood by the
            // app in that form.
            byte[] b = java.util.Base64.getEncoder().encode(body.getBytes(StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer that no body follows, so an empty body becomes a
            // reply without content rather than a chunked one.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        other.start();
        AppPrefs.saveDomain("http://127.0.0.1:" + other.getAddress().getPort() + "/");
    }

    private static String reply(Consumer<ServerApi.ResponseListener> call) {
        // A one-slot array lets the anonymous listener hand its result out, and waitFor polls
        // until it is set.
        String[] r = {null};
        call.accept(new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String message) { r[0] = "ok:" + message; }

            @Override
            public void onError(String message) { r[0] = "error:" + message; }
        });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    private String sync() {
        return reply(l -> ServerApi.login(app, "isp", "r@x.com", "pw", "n", "s", "tok", l));
    }

    private String version() {
        String[] r = {null};
        // onUnavailable maps to "done", so any version check that yields no version reads the same
        // whatever the cause.
        ServerApi.checkVersion("2.6.6", "n", "s", new ServerApi.VersionListener() {
            @Override
            public void onUnavailable() { r[0] = "done"; }

            @Override
            public void onVersionReceived(String version, String url, boolean force) { r[0] = version; }
        });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    private static String profiles() {
        StringBuilder s = new StringBuilder();
        // Flattens each profile to id, name and remote port, for example "0A8388 " for the first
        // route.
        for (Profile p : ProfileManager.INSTANCE.getAllProfiles()) s.append(p.getId()).append(p.getName()).append(p.getRemotePort()).append(' ');
        return s.toString();
    }

    @Test
    public void repliesInDeviceLanguage() {
        AppPrefs.saveDomain(DOMAIN);
        // Under the default locale the English text arrives; after the switch to Chinese, the same
        // duplicate registration gives the Chinese message.
        assertEquals("ok:Registration successful", reply(l -> ServerApi.register(app, "l@x.com", "pw1", "s", l)));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("error:该邮箱已注册", reply(l -> ServerApi.register(app, "l@x.com", "pw1", "s", l)));
        assertEquals("ok:密码已修改", reply(l -> ServerApi.changePassword(app, "l@x.com", "pw1", "pw2", "n", "s", l)));
    }

    @Test
    public void fallbackEmptyAndFailedReplies() throws Exception {
        serveOther();
        // The reply has only a generic message field, and that text is used under both locales.
        body = "{\"result\":\"fail\",\"message\":\"通用\"}";
        assertEquals("error:通用", reply(l -> ServerApi.register(app, "f@x.com", "pw", "s", l)));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("error:通用", reply(l -> ServerApi.register(app, "f@x.com", "pw", "s", l)));
        String none = "error:" + app.getString(R.string.no_server_response);
        body = "";
        // An empty body, a 404 and a stopped server all read as no server response for login and
        // profile fetches, while the version check just reports unavailable.
        assertEquals(none, sync());
        assertEquals("done", version());
        code = 404;
        body = "not found";
        assertEquals(none, sync());
        assertEquals("done", version());
        other.stop(0);
        assertEquals(none, sync());
        assertEquals(none, reply(l -> ServerApi.fetchProfiles(app, "r@x.com", "pw", "s", l)));
        assertEquals("done", version());
    }

    @Test
    public void routesLackingIpNameOrInfoAreSkipped() throws Exception {
        serveOther();
        String head = "{\"result\":\"success\",\"message\":\"\",\"message_en\":\"\",\"name\":\"r@x.com\",\"port\":\"8388\",\"passwd\":\"p\","
                + "\"method\":\"aes-256-cfb\",\"vip_level\":\"1\",\"ips\":[";
        // Of the five routes, only A and E have a non-empty ip together with a name and an info:
        // B's ip is empty, the third has no name and D has no info.
        body = head + "{\"ip\":\"127.0.0.1\",\"name\":\"A\",\"info\":\"HK\"},{\"ip\":\"\",\"name\":\"B\",\"info\":\"JP\"},"
                + "{\"ip\":\"127.0.0.1\",\"info\":\"US\"},{\"ip\":\"127.0.0.1\",\"name\":\"D\"},{\"ip\":\"127.0.0.1\",\"name\":\"E\",\"info\":\"SG\"}]}";
        assertEquals("ok:Success", sync());
        // Kept routes are numbered from 0 in order, and each carries the reply's port 8388.
        assertEquals("0A8388 1E8388 ", profiles());
        ProfileManager.INSTANCE.delAllProfiles();
        // fetchProfiles rebuilds the same two profiles after they are all deleted.
        assertEquals("ok:Success", reply(l -> ServerApi.fetchProfiles(app, "r@x.com", "pw", "s", l)));
        assertEquals("0A8388 1E8388 ", profiles());
        String noRoute = "error:" + app.getString(R.string.no_route_available);
        body = head + "]}";
        // An empty route list fails login with no_route_available and leaves the saved profiles
        // untouched.
        assertEquals(noRoute, sync());
        assertEquals("0A8388 1E8388 ", profiles());
        body = head + "{\"ip\":\"127.0.0.1\",\"name\":\"B\"}]}";
        // A fetch whose only route is incomplete fails the same way, yet it clears the profiles
        // while the saved user keeps its name.
        assertEquals(noRoute, reply(l -> ServerApi.fetchProfiles(app, "r@x.com", "pw", "s", l)));
        assertEquals("", profiles());
        assertEquals("r@x.com", AppPrefs.getUser().getName());
    }
}
