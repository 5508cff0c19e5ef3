package invitation;

import android.content.Intent;

/**
 * Stand-in for a store's app-invite service, which is not rebuilt here: the result of a plain
 * send intent reports no invitation ids, so there is nothing to read.
 */
public class InvitationHelper {
    public static void handleResult(int resultCode, Intent data) {
    }
}
