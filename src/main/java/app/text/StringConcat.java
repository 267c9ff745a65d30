package app.text;

public final class StringConcat {
  public static String concat(String a, String b) {
    return a + b;
  }
}
