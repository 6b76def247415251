/*
 * Sends a 64-bit set id and reads back a single status, throwing AutomationException for any
 * non-zero value. Neither the request nor the reply has an ORPC header. getOpnum returns 1 for the
 * dispatcher.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class SimplePingRequest extends Rpc
{
  /**
   * Set once in the constructor and written as an aligned 64-bit value.
   */
  long setId;

  SimplePingRequest(long setId)
  {
    this.setId = setId;
  }

  String getRpcName()
  {
    return decode("");
  }

  void writeRequest(NDROutputStream out)
    throws IOException
  {
    out.writeTag(decode(""));
    out.writeAlignedInt64(setId, decode(""), decode(""));
    out.endStructure();
  }

  void readResponse(PacketReader in)
    throws IOException
  {
    // the status: an unknown set (OR_INVALID_SET) fails the ping, and the next one makes a new set
    long status = in.readUnsignedInt(decode(""), decode(""));
    if (status != 0)
      throw new AutomationException(status);
  }

  int getOpnum()
  {
    return 1;
  }

  /**
   * Each character is XORed with one of five keys chosen by its index modulo 5, so applying the
   * method twice returns the input.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 126;
          break;
        case 1:
          key = 73;
          break;
        case 2:
          key = 86;
          break;
        case 3:
          key = 40;
          break;
        default:
          key = 63;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
