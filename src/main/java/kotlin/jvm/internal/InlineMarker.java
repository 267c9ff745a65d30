package kotlin.jvm.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InlineMarker {
  /*
      Replaces each %s in the template with the next argument; arguments left over
      are appended in square brackets.
   */
  public static String lenientFormat(String template, Object... _args) {
    String templateText = String.valueOf(template);
    Object[] args = _args;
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
      args[i] = obj;
    }
    int templateStart = (templateText.length() + (args.length << 4));
    StringBuilder builder = new StringBuilder(templateStart);
    int templateStart2 = 0;
    int i2 = 0;
    while (i2 < args.length) {
      int placeholderStart = templateText.indexOf("%s", templateStart2);
      if (placeholderStart == -1) {
        break;
      }
      builder.append(templateText, templateStart2, placeholderStart);
      builder.append(args[i2]);
      templateStart2 = (placeholderStart + 2);
      i2++;
    }
    builder.append(templateText, templateStart2, templateText.length());
    if (i2 < args.length) {
      builder.append(" [");
      builder.append(args[i2]);
      for (int i3 = (i2 + 1); i3 < args.length; i3++) {
        builder.append((CharSequence) ", ");
        builder.append(args[i3]);
      }
      builder.append(']');
    }
    return builder.toString();
  }
}
