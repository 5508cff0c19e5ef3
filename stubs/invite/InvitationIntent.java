package invite;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for a store's app-invite service, which is not rebuilt here. build() gives a plain
 * send intent that carries the invitation; no invitation leaves the device through it.
 */
public class InvitationIntent {
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");

        public Builder(CharSequence title) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }

        public Builder setMessage(CharSequence message) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
            return this;
        }

        // The link goes in the text: as the intent's data it would clear the text/plain type
        public Builder setDeepLink(Uri link) {
            intent.putExtra(Intent.EXTRA_TEXT, intent.getCharSequenceExtra(Intent.EXTRA_TEXT) + "\n" + link);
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
