/*
 * Robolectric tests of ClickHandlerApiProvider click handling against a local HTTP server that
 * answers a fixed redirect chain. Fake apps are registered for the url schemes a test needs. Each
 * test builds an ad as JSON, clicks through the click helper, and checks the one ApiResult, the
 * url of the started Activity and the number of server requests. The componentContext field lives
 * for one test, so values a first click caches are seen by later clicks in the same test.
 */
package com.vallania.sdk.flow.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ClickHandlerApiProviderTest {

    private Application app;
    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    private final ComponentContext componentContext = new ComponentContext();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppContextHolder is a process-wide singleton, so it is set again before every test;
        // errorsEndInFailureResults clears it.
        AppContextHolder.getInstance().setContext(app);
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // matches. That is what makes IntentUtils report a url as not opened.
        shadowOf(app).checkActivities(true);
        // Only browsers exist at first, so game: and market: urls fail until a test installs an
        // app for them.
        install("browser", "https");
        install("browser", "http");

        // Port 0 takes any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /click redirects to /hop, /hop to /landing, and /store to a market url. Any other
            // path answers 200 without Location, which ends the redirect walk.
            String location = path.equals("/click") ? "/hop" : path.equals("/hop") ? "/landing"
                    : path.equals("/store") ? "market://details?id=com.game" : null;
            if (location != null) exchange.getResponseHeaders().add("Location", location);
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(location != null ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Registers a fake Activity that takes VIEW intents for the scheme, so opening such a url
     * succeeds and is recorded.
     */
    private void install(String packageName, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Clicks as the SDK does and returns the one result that reached its callback. */
    private ApiResult click(String methodName, String adJson, ApiParams params) throws Exception {
        // With adJson null nothing is stored under "show_ad", which drives the "adResponse is
        // null" failure.
        if (adJson != null) componentContext.put("show_ad", new AdResponse(new JSONObject(adJson)));
        List<ApiResult> results = new CopyOnWriteArrayList<>();
        new ClickHandlerApiProvider().handleClick(methodName, null, params, componentContext, false, results::add);
        long deadline = System.currentTimeMillis() + 10_000;
        // Resolver results are posted to the main looper, which Robolectric runs only on idle().
        // The loop therefore idles and sleeps for up to 10 seconds until a result arrives.
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one result is required, so a second callback for the same click fails the test.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private String openedUrl() {
        // Each call consumes the next recorded intent, and returns null once none are left.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    private static ApiParams clickUrl(String url) {
        ApiParams params = new ApiParams();
        params.params.put("clickUrl", url);
        return params;
    }

    @Test
    public void videoClickOpensDeeplinkOrNextSpecialUrl() throws Exception {
        // org.json accepts the single-quoted strings used in these ad literals.
        String ad = "{'deeplink':'game://level/1','fallbackUrl':'https://fallback.example/',"
                + "'clickSpecialSequence':'deeplink,fallback_url','videoResponse':{'clickThroughUrl':'" + base + "/click'}}";

        // No app takes game: yet, so DEEPLINK fails and the https fallback opens in the browser.
        ApiResult fallback = click("handleVideoClick", ad, null);
        assertEquals("FALLBACK_URL", fallback.action);
        assertEquals("https://fallback.example/", openedUrl());

        install("game", "game");
        ApiResult deeplink = click("handleVideoClick", ad, null);
        assertTrue(deeplink.success);
        assertEquals("DEEPLINK", deeplink.action);
        assertEquals("game://level/1", openedUrl());
        // Both clicks were answered by special urls, so the click-through url was never requested.
        assertEquals(0, requests.get());
    }

    @Test
    public void clickSequenceOrdersTheSpecialUrls() throws Exception {
        install("game", "game");
        // The sequence parses to DEFAULT_URL then DEEPLINK, with "unknown" dropped. DEFAULT_URL
        // wins although the game app is installed.
        ApiResult result = click("handleEndCardClick", "{'deeplink':'game://x','defaultUrl':'https://default.example/',"
                + "'clickSpecialSequence':'default_url,unknown,deeplink','videoResponse':{'clickThroughUrl':'" + base
                + "/click','companion':{'clickThroughUrl':'" + base + "/end'}}}", null);
        assertEquals("DEFAULT_URL", result.action);
        // The end card click reports the companion url, not the video's click-through url.
        assertEquals(base + "/end", result.url);
    }

    @Test
    public void urlClickResolvesRedirectsOnceAndOpensTheBrowser() throws Exception {
        ApiResult first = click("handleUrlClick", "{}", clickUrl(base + "/click"));
        assertTrue(first.success);
        assertEquals("OPEN_NATIVE_BROWSER", first.action);
        assertEquals(base + "/landing", first.url);
        assertEquals(base + "/landing", openedUrl());
        // /click, /hop and /landing make three requests; the 200 from /landing ends the walk.
        assertEquals(3, requests.get());

        ApiResult second = click("handleUrlClick", "{}", clickUrl(base + "/click"));
        assertEquals(base + "/landing", second.url);
        // The count stays at 3, so the second click took the final url from the cache without any
        // request.
        assertEquals(3, requests.get());
    }

    @Test
    public void redirectLimitAndFailedRequestKeepTheLastUrlReached() throws Exception {
        // With one request allowed, /click's Location /hop becomes the result without /hop being
        // requested. The shared settings are restored in finally.
        SettingManager.INSTANCE.getSettings().getClickConfig().redirectTimes = 1;
        try {
            assertEquals(base + "/hop", click("handleUrlClick", "{}", clickUrl(base + "/click")).url);
        } finally {
            SettingManager.INSTANCE.getSettings().getClickConfig().redirectTimes = 10;
        }
        // With the server stopped, the first request fails and the source url /gone is the result.
        server.stop(0);
        assertEquals(base + "/gone", click("handleUrlClick", "{}", clickUrl(base + "/gone")).url);
    }

    @Test
    public void storeRedirectIsKeptAsInlineInstallUrl() throws Exception {
        ApiResult first = click("handleUrlClick", "{}", clickUrl(base + "/store"));
        // The market url has no app to open it, so the browser step fails. The first click still
        // leaves the market url cached as the inline install url.
        assertFalse(first.success);
        assertTrue(first.errorMessage.contains("Browser not support"));

        install("store", "market");
        // /other answers 200, so the market url that INLINE_INSTALL opens can only be the one
        // cached by the first click.
        ApiResult second = click("handleUrlClick", "{'defaultUrl':'https://default.example/',"
                + "'clickSpecialSequence':'inline_install,default_url'}", clickUrl(base + "/other"));
        assertEquals("INLINE_INSTALL", second.action);
        assertEquals("market://details?id=com.game", openedUrl());
    }

    @Test
    public void choicesClicksOpenTheBrowser() throws Exception {
        // The first icon's click url opens directly, and no request reaches the server.
        ApiResult adChoices = click("handleAdChoicesClick",
                "{'videoResponse':{'icon':[{'clickThroughUrl':'https://choices.example/'}]}}", null);
        assertEquals("OPEN_NATIVE_BROWSER", adChoices.action);
        assertEquals("https://choices.example/", openedUrl());

        // The vendor choices click opens a fixed url that is not in the ad.
        ApiResult vendor = click("handleMaticooChoicesClick", "{}", null);
        assertEquals("OPEN_NATIVE_BROWSER", vendor.action);
        assertEquals("https://www.sdk-vendor.example/", openedUrl());
    }

    @Test
    public void errorsEndInFailureResults() throws Exception {
        // Each line checks one failure message: no ad, an unknown method, no clickUrl, and a video
        // click without videoResponse.
        assertEquals("handle click method, adResponse is null, methodName = handleUrlClick",
                click("handleUrlClick", null, clickUrl(base + "/click")).errorMessage);
        assertEquals("not support method: handleOtherClick", click("handleOtherClick", "{}", null).errorMessage);
        assertEquals("handleUrlClick, but clickUrl is null", click("handleUrlClick", "{}", new ApiParams()).errorMessage);
        assertEquals("handleAdVideoClick, but videoResponse in adResponse is null",
                click("handleVideoClick", "{}", null).errorMessage);

        // Without an app context the direct click fails before any Activity is started or request
        // is sent.
        AppContextHolder.getInstance().setContext(null);
        ApiResult noContext = click("handleMaticooChoicesClick", "{}", null);
        assertFalse(noContext.success);
        assertEquals("handleClickDirect, context is null, click false", noContext.errorMessage);
        assertNull(openedUrl());
        assertEquals(0, requests.get());
    }
}
