// Stand-in for the libsoftphone engine's Java API: told the answer to an invitation of contacts to the service.
package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.Json;

public interface InviteCallback {
    /**
     * @param requestId     the invitation request
     * @param inviteResults one result dictionary per invited number
     */
    void onInviteResponse(String requestId, Json.Array inviteResults);
}
