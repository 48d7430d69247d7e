/*
 * Writes provisioning with a history-then-browser tab order, a custom tab URL and extra settings
 * through openTab, then opens the home screen on the browser tab. The first test checks that the
 * WebView loaded the URL and that its client handles an app:call link by placing a call. The
 * second serves files from a local HTTP server on a free port and drives the WebChromeClient and
 * DownloadListener by hand. It covers permission grants, the file chooser, a text download saved
 * to external downloads, and a two-page PDF rendered into the page and paged through.
 */
package cz.dorvezo.softphone.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.widget.WebView;
import cz.dorvezo.softphone.app.HomeActivity;

/** The custom web tab loads the page of its setting; the page's app: links run their commands. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class BrowserTabTest {

    @Test
    public void tabLoadsItsPageAndRunsAppCommands() throws Exception {
        // Nothing listens on this port; only the load request is checked.
        String page = "http://localhost:8481/tab"; // the page a provider serves; WebView does not fetch in the host
        HomeActivity home = openTab(page, "");
        WebView web = home.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // A hand-built main-frame GET with a user gesture, as a tap on a link would give.
        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("app:call?number=bob%40sip.test"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // True means the WebView leaves the link for the app and does not load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        AppHost.idle();
        // One call that has not yet terminated shows that the command placed it.
        assertEquals(1, Instance.Calls.getNonTerminalCount());
    }

    /** The page gets the camera and microphone, a file picked, its downloads saved and its PDF documents shown. */
    @Test
    public void pagePermissionsFilesDownloadsAndPdf() throws Exception {
        // Port 0 lets the system pick a free port, read back into files below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/", exchange -> {
            // Paths ending in .pdf get the PDF bytes and all others the text minutes, each sent
            // with its exact length.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".pdf") ? PDF.getBytes() : "minutes".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String files = "http://localhost:" + server.getAddress().getPort() + "/files/";
        // Together with record audio, granted in openTab, the app holds both permissions the page
        // asks for.
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = openTab(files + "page", "<allowWebViewPermissions>1</allowWebViewPermissions>");
        WebView web = home.findViewById(R.id.web_view);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        List<String> granted = new ArrayList<>();
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(files); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(List.of(resources)); }
            public void deny() { granted.add("denied"); }
        });
        // Both resources must be granted in the order they were asked for, and deny must not have
        // been called.
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // A camera app that resolves image capture, so the chooser has a camera to offer.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri> chosen = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, uris -> chosen.addAll(List.of(uris)), null));
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // The chooser wraps a GET_CONTENT intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/file/7");
        // The activity result carries the picked URI back to the page's callback.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(List.of(picked), chosen);

        DownloadListener downloads = shadowOf(web).getDownloadListener();
        downloads.onDownloadStart(files + "minutes.txt", "", "attachment; filename=minutes.txt", "text/plain", 7);
        // The expected target: the external downloads folder for the media type of minutes.txt,
        // with the name taken from the Content-Disposition header.
        File saved = new File(FileStorageManager.getInstance().getStorageDirectory(FileStorage.DOWNLOADS,
                FileUtil.getMediaType("minutes.txt"), FileStorage.EXTERNAL), "minutes.txt");
        // Polls up to 100 times at 50 ms, stopping once the latest toast has text.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        assertEquals("minutes", Files.readString(saved.toPath()));

        // A PDF by MIME type with no Content-Disposition goes to the in-app viewer, whose page
        // counter is polled below.
        downloads.onDownloadStart(files + "report.pdf", "", "", WebView.MIME_PDF, PDF.length());
        TextView pages = home.findViewById(R.id.page_count);
        // Rendering is done when the counter reads 1 / 2, the first of the document's two pages.
        for (int i = 0; i < 100 && !"1 / 2".contentEquals(pages.getText()); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        // The rendered pages are loaded into the WebView as base64 PNG data URLs.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("data:image/png;base64,"));
        home.findViewById(R.id.btn_forward).performClick();
        AppHost.idle();
        assertEquals("2 / 2", pages.getText().toString());

        downloads.onDownloadStart("data:text/plain,minutes", "", "attachment; filename=notes.txt", "text/plain", 7); // releases the PDF viewer
        ((ViewGroup) web.getParent()).removeView(web); // the released viewer sees its view go
        AppHost.idle();
        server.stop(0);
    }

    /**
     * Writes provisioning.xml in the app's data directory, appending history and browser tabs, the
     * custom tab URL and the given settings. It grants record audio and makes the host report a
     * WebView. It then launches the app, opens the home screen and selects tab 1, the browser.
     */
    private static HomeActivity openTab(String page, String settings) throws Exception {
        Files.writeString(new File(AppHost.context().getDir("data", 0), "provisioning.xml").toPath(),
                AppHost.PROVISIONING.replace("</provisioning>", "<tabOrder>history,browser</tabOrder><customTabUrl>"
                        + page + "</customTabUrl>" + settings + "</provisioning>"));
        shadowOf((android.app.Application) AppHost.context()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The WebView feature and a current WebView package make the host report a WebView as
        // installed.
        shadowOf(AppHost.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AppHost.follow(AppHost.launcher());
        HomeActivity home = (HomeActivity) AppHost.follow(new Intent(AppHost.context(), HomeActivity.class));
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        AppHost.idle();
        return home;
    }

    /** A PDF document of two blank pages. */
    private static final String PDF = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2/MediaBox[0 0 100 100]>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
}
