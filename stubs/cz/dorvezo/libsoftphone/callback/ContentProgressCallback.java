// Stand-in for the libsoftphone engine's Java API: told about the progress of attachment transfers.
package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;

public interface ContentProgressCallback {
    void onContentProgress(AttachmentProgressInfo info);
}
