/*
 * Exposes one shared instance whose i method writes an info message to Android's log under the tag
 * Prompter.
 */
package logging;

import android.util.Log;

/**
 * A logging facade over Android's Log.
 */
public class Logger {
   private static final Logger instance = new Logger();

   public static Logger getLogger() {
      return instance;
   }

   public void i(String message) {
      Log.i("Prompter", message);
   }
}
