package app.format;

public final class MessageBuilder {
  public static StringBuilder build(String a, int code, String b) {
    return new StringBuilder().append(a).append(code).append(b);
  }
}
