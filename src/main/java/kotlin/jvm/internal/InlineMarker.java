/*
 * Fills %s placeholders in a template with the arguments in order, and never throws for a bad
 * argument: null prints as null, and a failing toString is logged and replaced by a marker. Extra
 * arguments go in square brackets; extra %s stay as written.
 */
package kotlin.jvm.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InlineMarker {
  /*
      Replaces each %s in the template with the next argument; arguments left over
      are appended in square brackets.
   */
  public static String lenientFormat(String template, Object... args) {
    // A null template becomes the text null.
    String templateText = String.valueOf(template);
    for (int i = 0; i < args.length; i++) {
      Object obj = args[i];
      if (obj == null) {
        obj = "null";
      } else {
        try {
          obj = obj.toString();
        } catch (Exception e) {
          String objectToString = obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
          Logger.getLogger("com.google.common.base.Strings")
                  .log(Level.WARNING, "Exception during lenientFormat for " + objectToString, e);
          obj = "<" + objectToString + " threw " + e.getClass().getName() + ">";
        }
      }
      // Overwrites the caller's array with the strings.
      args[i] = obj;
    }
    // Sizes the buffer as the template length plus 16 characters per argument.
    int capacity = (templateText.length() + (args.length << 4));
    StringBuilder builder = new StringBuilder(capacity);
    int templateStart = 0;
    int argIndex = 0;
    while (argIndex < args.length) {
      int placeholderStart = templateText.indexOf("%s", templateStart);
      if (placeholderStart == -1) {
        break;
      }
      builder.append(templateText, templateStart, placeholderStart);
      builder.append(args[argIndex]);
      templateStart = (placeholderStart + 2);
      argIndex++;
    }
    builder.append(templateText, templateStart, templateText.length());
    // For example, ("x %s", 1, 2, 3) gives "x 1", then " [2, 3]".
    if (argIndex < args.length) {
      builder.append(" [");
      builder.append(args[argIndex]);
      for (int i = (argIndex + 1); i < args.length; i++) {
        builder.append(", ");
        builder.append(args[i]);
      }
      builder.append(']');
    }
    return builder.toString();
  }
}
