/*
 * Returns an unfinished builder holding prefix, decimal code, then suffix.
 */
package app.format;

public final class MessageBuilder {
  public static StringBuilder build(String prefix, int code, String suffix) {
    return new StringBuilder().append(prefix).append(code).append(suffix);
  }
}
