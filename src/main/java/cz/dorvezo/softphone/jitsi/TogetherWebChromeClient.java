/*
 * Answers the web page's media requests. A requested resource is granted only if it is camera or
 * microphone capture and the app holds the matching Android permission. Anything else is left out.
 */
package cz.dorvezo.softphone.jitsi;

import android.Manifest;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the conference page the camera and the microphone when the application holds their permissions.
 */
public class TogetherWebChromeClient extends WebChromeClient {
    private static final Log LOG = new Log(TogetherWebChromeClient.class);

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        final List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && AndroidUtil.checkPermission(Manifest.permission.CAMERA)) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && AndroidUtil.checkPermission(Manifest.permission.RECORD_AUDIO)) {
                granted.add(resource);
            }
        }
        // With nothing grantable the whole request is denied. Otherwise only the matching subset
        // is granted: a request for camera and microphone with only RECORD_AUDIO held grants the
        // microphone alone.
        if (granted.isEmpty()) {
            LOG.warning("Denying the page's request for %d resources", request.getResources().length);
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }
}
