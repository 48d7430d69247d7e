// Stand-in for the libsoftphone engine's Java API: told the answer to an invitation of contacts to the service.
package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.Json;

public interface InviteCallback {
    void onInviteResponse(String requestId, Json.Array inviteResults);
}
