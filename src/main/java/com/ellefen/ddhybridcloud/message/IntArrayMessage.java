/*
 * Message with type code 38 that carries an int array after the fields of
 * AbstractTripleStringMessage, as a var-int count followed by one var-int for each element.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;
import java.util.Arrays;

public class IntArrayMessage
  extends AbstractTripleStringMessage
{
  private int[] values;
  
  public IntArrayMessage()
  {
    super(38);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    
    // A null array is sent as count 0, so a reader cannot tell it apart from an empty array.
    int n = this.values == null ? 0 : this.values.length;
    out.writeVarInt(n);
    for (int i = 0; i < n; i++) {
      out.writeVarInt(this.values[i]);
    }
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    super.readFrom(in);
    
    int n = in.readVarInt();
    // an empty array is left unset
    if (n > 0)
    {
      // grow as values arrive so the allocation follows the data actually read
      int[] result = new int[Math.min(n, 1024)];
      for (int i = 0; i < n; i++)
      {
        if (i == result.length) {
          // Doubling in long arithmetic avoids int overflow; for n = 3000 the buffer grows from
          // 1024 to 2048 and then to 3000, ending exactly at n.
          result = Arrays.copyOf(result, (int)Math.min(n, result.length * 2L));
        }
        result[i] = in.readVarInt();
      }
      this.values = result;
    }
  }
  
  public int[] getValues()
  {
    return this.values;
  }
  
  public void setValues(int[] values)
  {
    this.values = values;
  }
}
