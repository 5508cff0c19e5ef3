// Stand-in for a store's app-invite service (not rebuilt here); see the README.
package invitation;

import android.content.Intent;

/**
 * Stand-in for a store's app-invite service, which is not rebuilt here: it reads the ids of the
 * invitations that the result reports as sent.
 */
public class InvitationHelper {
    public static final String EXTRA_IDS = "invitation.ids";

    public static String[] handleResult(int resultCode, Intent data) {
        String[] ids = data == null ? null : data.getStringArrayExtra(EXTRA_IDS);
        return ids == null ? new String[0] : ids;
    }
}
