/*
 * Static guard methods that throw IllegalArgumentException or NullPointerException when a check
 * fails; the two value-returning checks hand their input back, so they can wrap an expression
 * inline.
 */
package com.elrono.aidc;

public class ArgumentChecks
{
   public static int checkArgumentNonnegative(int i)
  {
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }
    return i;
  }
 
  public static <T> T checkNotNull(T reference, Object errorMessage)
  {
    if (reference == null)
    {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
 
  /**
   * Null is tested first, so the length check never reads a null array; e.g. 3 bytes where 4 are
   * expected fails with "key should be 4 bytes, found 3 bytes." when argumentName is "key".
   */
  public static void isCorrectLength(byte[] arrayBytes, int expectedLength, String argumentName)
  {
    notNull(arrayBytes, "%s cannot be null.", argumentName);

    isTrue(arrayBytes.length == expectedLength, "%s should be %d bytes, found %d bytes.", argumentName, expectedLength, arrayBytes.length);
  }
  
  public static void isTrue(boolean test, String format, Object... args)
  {
    if (!test)
    {
      throw new IllegalArgumentException(String.format(format, args));
    }
  }
  
  public static void notNull(Object value, String format, Object... args)
  {
    if (value == null)
    {
      throw new NullPointerException(String.format(format, args));
    }
  }
}
