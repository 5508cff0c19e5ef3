// Stand-in for a store's app-invite service (not rebuilt here); see the README.
package invite;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for a store's app-invite service, which is not rebuilt here. build() gives a plain
 * send intent that carries the invitation; no invitation leaves the device through it.
 */
public class InvitationIntent {
    public static final String ACTION = "invite.action.INVITE";

    public static class Builder {
        private final Intent intent = new Intent(ACTION);

        public Builder(CharSequence title) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }

        public Builder setMessage(CharSequence message) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
            return this;
        }

        public Builder setDeepLink(Uri link) {
            intent.setData(link);
            return this;
        }

        public Builder setCustomImage(Uri image) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
            return this;
        }

        public Builder setCallToActionText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
