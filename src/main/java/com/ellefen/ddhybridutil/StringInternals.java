package com.ellefen.ddhybridutil;

/**
 * Gives the characters of a string as an array and the offset where they start in it.
 */
public final class StringInternals
{
  private StringInternals()
  {
  }

  /**
   * Returns a copy; the strings of this runtime do not expose their own array.
   */
  public static char[] getChars(String value)
  {
    return value.toCharArray();
  }

  /**
   * @return the index of the first char of value in the array from getChars, always 0 here
   */
  public static int getOffset(String value)
  {
    // This is always 0 because getChars returns a fresh array whose first char is the string's
    // first char.
    return 0;
  }
}
