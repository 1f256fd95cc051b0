package com.ellefen.jdbc.ddhybrid;

import java.util.Arrays;

/**
 * The arguments of a DatabaseMetaData method, handed to
 * {@link com.ellefen.jdbc.ddhybridbase.ConnectionInfo#executeRequest}. Each argument sits in the
 * numbered slot (from 1) that the request's message builder reads.
 */
public class ArgumentReader
{
  private Object[] arguments;

  /**
   * @param arguments the values of slots 1, 2, ...
   */
  public ArgumentReader(Object... arguments)
  {
    this.arguments = arguments;
  }

  /**
   * Puts a value into a slot, growing the slots when needed.
   *
   * @return this reader
   */
  public ArgumentReader set(int index, Object value)
  {
    if (index > arguments.length)
    {
      // The array grows to exactly index slots, so any skipped slots stay null. For example, three
      // arguments and then set(9, x) give nine slots, with slots 4 to 8 null.
      arguments = Arrays.copyOf(arguments, index);
    }
    // Slots are numbered from 1, so an index of 0 or below throws ArrayIndexOutOfBoundsException.
    arguments[index - 1] = value;
    return this;
  }

  /**
   * @param index slot number, from 1
   * @return the value in the slot
   */
  public Object getArgument(int index)
  {
    return arguments[index - 1];
  }

  /**
   * Drops the arguments once the request message is built.
   */
  public void release()
  {
    // After this, getArgument and set throw NullPointerException.
    arguments = null;
  }
}
