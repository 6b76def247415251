/*
 * Builds a request that carries a table of Uuid keys, each mapped to a PingEntry whose count is
 * written next to it, and reads back a reply with nothing beyond the ORPC header. The caller
 * supplies either a whole Hashtable or a single ipid and count. writeRequest writes a header, then
 * the entry count twice, then one Uuid, count and zero record per key in the Hashtable's
 * enumeration order. getOpnum returns 5 for the dispatcher.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class ComplexPingRequest extends Rpc
{
  /**
   * Keys must be Uuid and values PingEntry, because writeRequest casts both and any other type
   * fails with ClassCastException.
   */
  Hashtable entries;

  ComplexPingRequest(Hashtable entries)
  {
    this.entries = entries;
  }

  /**
   * Form for a single entry; for example (ipid, 2) gives a one-entry table whose record carries
   * count 2.
   */
  ComplexPingRequest(Uuid ipid, int refCount)
  {
    entries = new Hashtable();
    entries.put(ipid, new PingEntry(refCount));
  }

  String getRpcName()
  {
    return decode("");
  }

  void writeRequest(NDROutputStream out)
    throws IOException
  {
    // flowMode is read once, so the loop keeps the same shape for the whole call.
    int mode = Dispatch.flowMode;
    
    out.writeTag(decode(""));
    writeOrpcThis(out);
    int numRefs = entries.size();
    out.writeWord(numRefs, decode(""), decode(""));
    out.writeUnsignedInt(numRefs, decode(""), decode(""));
    out.writeTag(decode(""));

    Log.log(Log.LEVEL_DEBUG, decode("") + numRefs + decode(""));
    Enumeration ipids = entries.keys();
    
    // The loop alternates between a check step and a write step, and starting in the check step
    // when mode is 0 means an empty table writes no records.
    boolean atCheck = mode == 0;
    while (true)
    {
      Object element;
      if (atCheck)
      {
        if (ipids.hasMoreElements())
        {
          atCheck = false;
          continue;
        }
        // Two endStructure calls close the two tags that were written before the loop.
        out.endStructure();
        element = out;
        if (mode == 0)
        {
          ((NDRStream) element).endStructure();
          return;
        }
      }
      else
      {
        element = ipids.nextElement();
      }

      Uuid ipid = (Uuid)element;
      int count = ((PingEntry)entries.get(ipid)).count;

      Log.log(Log.LEVEL_DEBUG, decode("") + count + decode("") + ipid);
      out.writeUuid(ipid, decode(""));
      out.writeUnsignedInt(count, decode(""), decode(""));
      // Each record ends with a zero word after the count.
      out.writeUnsignedInt(0, decode(""), decode(""));
      atCheck = true;
    }
  }

  void readResponse(PacketReader in)
    throws IOException
  {
    in.readTag(decode(""));
    readOrpcThat(in);
    in.endStructure();
  }

  int getOpnum()
  {
    return 5;
  }

  /**
   * Each character is XORed with one of five keys picked by its index modulo 5, so index 7 uses
   * the same key as index 2; because XOR undoes itself, the same method maps a result back.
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
          key = 38;
          break;
        case 1:
          key = 102;
          break;
        case 2:
          key = 99;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 87;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
