/*
 * Calls OAuthFeatureImpl's JS-facing methods directly, each with the page and a JSONArray of
 * arguments, and reads the callback script each call appends to page.scripts. The first test lists
 * the services, then logs in and fetches user info through the service with id "standin", checking
 * each success payload. The second passes an unknown id and checks that login, logout and
 * getUserInfo each fail with a code of their own.
 */
package io.dcloud.feature.oauth;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.core.WebApp;
import io.dcloud.common.core.WebPage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The JS OAuth calls through OAuthFeatureImpl, answered by the configured stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class OAuthFeatureImplTest {
    private final OAuthFeatureImpl feature = new OAuthFeatureImpl();
    private WebPage page;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo.initPath(activity);
        page = new WebPage(new WebApp(activity, "app1"), "index.html");
    }

    private String lastScript() {
        return page.scripts.get(page.scripts.size() - 1);
    }

    @Test
    public void servicesListedAndLoginThenUserInfoAnswered() throws Exception {
        // getServices takes only the callback id; the other calls take the service id first and
        // the callback id second.
        feature.getServices(page, new JSONArray().put("cb0"));
        assertTrue(lastScript(), lastScript().contains("(\"cb0\",1,[{\"id\":\"standin\""));

        feature.login(page, new JSONArray().put("standin").put("cb1"));
        // A successful login must carry an access_token in its status-1 payload.
        assertTrue(lastScript(), lastScript().contains("(\"cb1\",1,") && lastScript().contains("access_token"));

        feature.getUserInfo(page, new JSONArray().put("standin").put("cb2"));
        assertTrue(lastScript(), lastScript().contains("(\"cb2\",1,") && lastScript().contains("openid"));
    }

    @Test
    public void unknownServiceReportsTheErrorCodeOfEachCall() throws Exception {
        JSONArray args = new JSONArray().put("nope").put("cb");
        feature.login(page, args);
        // Error payloads are quoted strings beginning "{code:", unlike the JSON of the success
        // payloads. The codes differ per call: 19 for login, 20 for logout and 21 for getUserInfo.
        assertTrue(lastScript(), lastScript().contains("(\"cb\",2,\"{code:19,"));
        feature.logout(page, args);
        assertTrue(lastScript(), lastScript().contains("(\"cb\",2,\"{code:20,"));
        feature.getUserInfo(page, args);
        assertTrue(lastScript(), lastScript().contains("(\"cb\",2,\"{code:21,"));
    }
}
