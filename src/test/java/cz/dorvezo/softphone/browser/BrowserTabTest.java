package cz.dorvezo.softphone.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

/** W2: the custom web tab loads the page of its setting; the page's app: links run their commands. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabTest {

    @Test
    public void tabLoadsItsPageAndRunsAppCommands() throws Exception {
        String page = "http://localhost:8481/tab"; // the page a provider serves; WebView does not fetch in the host
        Files.writeString(new File(AppHost.context().getDir("data", 0), "provisioning.xml").toPath(),
                AppHost.PROVISIONING.replace("</provisioning>",
                        "<tabOrder>history,browser</tabOrder><customTabUrl>" + page + "</customTabUrl></provisioning>"));
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(AppHost.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AppHost.follow(AppHost.launcher());
        HomeActivity home = (HomeActivity) AppHost.follow(new Intent(AppHost.context(), HomeActivity.class));

        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        AppHost.idle();
        WebView web = home.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("app:call?number=bob%40sip.test"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        AppHost.idle();
        assertEquals(1, Instance.Calls.getNonTerminalCount());
    }
}
