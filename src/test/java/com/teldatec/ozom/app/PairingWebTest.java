package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.PairingTest.addDevice;
import static com.teldatec.ozom.app.PairingTest.shown;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.teldatec.ozom.helpers.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The pairing web page, which the add tile opens on a box of a "roc-" branch: its address, the
 * page's "gost" bridge to the service, and closing through the page's canClose answer. The page
 * itself comes from the service's web host, which is not here: the test answers for it through
 * the bridge, as its script would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceScreens.WebHostApp.class, qualifiers = "w360dp-h1000dp")
public class PairingWebTest {

    @Test
    public void theWebPagePairsThroughItsBridgeAndClosesWhenThePageAllowsIt() throws Exception {
        MainActivity main = StandInApp.logInAs("roc@example.com", "demo1234");
        DialogFragment web = addDevice(main, "fragment_pairing_web");
        View page = web.getDialog().getWindow().getDecorView();
        ShadowWebView webView = shadowOf((WebView) page.findViewById(R.id.pairing_web_webView));
        assertTrue(webView.getLastLoadedUrl().startsWith("https://api.vendor.example/romp/?platform=a&gostVersion="));
        assertTrue(webView.getLastLoadedUrl().endsWith("&task=&deviceId=1&appId=0&endpoint=1&deviceName=&gatewayId=gw7&userName=roc%40example.com&branch=roc-main"));

        // the page starts pairing through the bridge; the service's messages reach its script
        WebAppInterface gost = (WebAppInterface) webView.getJavascriptInterface("gost");
        gost.send("{\"action\":\"pair\"}");
        View logo = page.findViewById(R.id.pairing_web_imageView_logo);
        waitFor(() -> logo.getBackground() instanceof AnimationDrawable && ((AnimationDrawable) logo.getBackground()).isRunning());
        waitFor(() -> !(logo.getBackground() instanceof AnimationDrawable));
        waitFor(() -> webView.getLastEvaluatedJavascript().contains("\\u0022name\\u0022:\\u0022Shop door\\u0022"));
        assertTrue(webView.getLastEvaluatedJavascript().startsWith("javascript:processReply('\\u007b"));

        // back asks the page; "no" keeps the page open past the close timer's 500 ms
        page.findViewById(R.id.pairing_web_fragment_back_button).performClick();
        assertEquals("javascript:canClose();", webView.getLastEvaluatedJavascript());
        gost.canCloseCallback("no");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(main, "fragment_pairing_web"));
        page.findViewById(R.id.pairing_web_fragment_back_button).performClick();
        gost.canCloseCallback("yes");
        assertNull(shown(main, "fragment_pairing_web"));
    }

    @Test
    public void thePagesOwnCanCloseValueIsReadDecoded() throws Exception {
        MainActivity main = StandInApp.logInAs("roc@example.com", "demo1234");
        DialogFragment web = addDevice(main, "fragment_pairing_web");
        View page = web.getDialog().getWindow().getDecorView();
        ShadowWebView webView = shadowOf((WebView) page.findViewById(R.id.pairing_web_webView));

        // evaluateJavascript hands back the script's value JSON-encoded: "no" arrives as "\"no\""
        page.findViewById(R.id.pairing_web_fragment_back_button).performClick();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        Thread.sleep(700);
        assertNotNull(shown(main, "fragment_pairing_web"));
        page.findViewById(R.id.pairing_web_fragment_back_button).performClick();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        assertNull(shown(main, "fragment_pairing_web"));
    }
}
