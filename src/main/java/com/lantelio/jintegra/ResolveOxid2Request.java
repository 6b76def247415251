/*
 * Sends a 64-bit oxid and reads back the binding table and ipid for it, which callers fetch
 * through getBindings and getIpid after readResponse has run. The request has no ORPC header:
 * after the oxid it writes 1, 1 and 7 in word, int and word form. A reply whose first value after
 * the tag is zero throws instead of giving bindings. getOpnum returns 4.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ResolveOxid2Request extends Rpc
{
  long oxid;

  private Uuid ipid;
  private BindingTable bindings;

  String getRpcName()
  {
    return decode("");
  }

  Uuid getIpid()
  {
    return ipid;
  }

  BindingTable getBindings()
  {
    return bindings;
  }

  ResolveOxid2Request(long oxid)
  {
    this.oxid = oxid;
  }

  void writeRequest(NDROutputStream out)
    throws IOException
  {
    out.writeTag(decode(""));

    out.writeAlignedInt64(oxid, decode(""), decode(""));
    out.writeWord(1, decode(""), decode(""));
    out.writeUnsignedInt(1, decode(""), decode(""));
    out.writeWord(7, decode(""), decode(""));
    out.endStructure();
  }

  void readResponse(PacketReader in)
    throws IOException
  {
    in.readTag(decode(""));
    // A zero here means no binding table follows, so parsing stops with a RuntimeException instead
    // of building an empty table.
    if (in.readUnsignedInt(decode("") , decode("")) == 0)
    {
      throw new RuntimeException(Messages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
    }

    // This value is read and dropped, and BindingTable then parses from the current position.
    in.readUnsignedInt(decode("") , decode(""));
    bindings = new BindingTable(in);

    ipid = in.readUuid(decode(""), decode(""));

    in.readUnsignedInt(decode(""), decode(""));
    // The tagged pair of words is read so that the final status is taken from the right place;
    // neither word is stored.
    in.readTag(decode(""));
    in.readWord(decode(""), decode(""));
    in.readWord(decode(""), decode(""));
    in.endStructure();
    in.readUnsignedInt(decode(""), decode(""));
    in.endStructure();
  }

  int getOpnum()
  {
    return 4;
  }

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
          key = 80;
          break;
        case 1:
          key = 60;
          break;
        case 2:
          key = 121;
          break;
        case 3:
          key = 45;
          break;
        default:
          key = 90;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
