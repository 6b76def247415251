/*
 * Asks for an object of class clsid that exposes iid, and from the reply stores the oxid,
 * bindings, ipid, version pair and StdObjRef that the getters return. writeRequest uses writeFull,
 * a nested form with sub-structures, when debug logging was on at class load; otherwise it writes
 * a flat form that also carries the stream's next sequence number. Both forms write an
 * authentication level taken from AuthBase.current(), or 1 when there is none. A non-zero status
 * makes readResponse throw AutomationException before objRef is read. getOpnum returns 0.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ResolveOxidRequest extends Rpc
{
  private Uuid clsid;
  private Uuid iid;
  private long oxid;

  private Uuid ipid;
  private StdObjRef objRef;
  private BindingTable bindings;

  /**
   * This is read once when the class is initialised, so changing the debug setting later does not
   * switch the encoding.
   */
  static private boolean debugLogging = DebugSettings.isDebugLogging();
  
  long getOxid()
  {
    return oxid;
  }

  Uuid getIpid()
  {
    return ipid;
  }

  StdObjRef getObjRef()
  {
    return objRef;
  }

  BindingTable getBindings()
  {
    return bindings;
  }

  /**
   * Filled by readResponse from the tagged pair of words, and zero until then.
   */
  int versionMajor, versionMinor;

  ResolveOxidRequest(Uuid clsid, Uuid iid)
  {
    this.clsid = clsid;
    this.iid = iid;
  }

  String getRpcName()
  {
    return decode("");
  }

  void writeFull(NDROutputStream out)
    throws IOException
  {
    out.writeTag(decode(""));
    writeOrpcThis(out);

    out.writeUuid(clsid, decode(""));
    out.writeTag(decode(""));
    out.writeUnsignedInt(0, decode(""), decode(""));
    out.writeUnsignedInt(0, decode(""), decode(""));
    out.endStructure();

    out.writeTag(decode(""));
    out.writeUnsignedInt(0, decode(""), decode(""));
    out.writeUnsignedInt(0, decode(""), decode(""));
    out.endStructure();

    AuthBase authBase = AuthBase.current();
    // With no current AuthBase, level 1 is written; unlike writeRequest, a NullAuth instance here
    // still writes its own getLevel.
    out.writeUnsignedInt(authBase == null ? 1 :  
    	authBase.getLevel(), decode(""), decode(""));

    // As an int literal 0xFFFFFFFF is -1, and that is the int passed to writeUnsignedInt.
    out.writeUnsignedInt(0xFFFFFFFF, decode(""), decode(""));
    out.writeUnsignedInt(1, decode(""), decode(""));
    out.writeUuid(iid, decode(""));
    out.writeWord(1, decode(""), decode(""));

    out.writeTag(decode(""));
    out.writeUnsignedInt(1, decode(""), decode(""));
    out.writeWord(7, decode(""), decode(""));
    out.endStructure();
    out.endStructure();
  }

  void writeRequest(NDROutputStream out)
    throws IOException
  {
    // in debug mode the full structured form is written instead
    if (debugLogging)
    {
      Log.log(Log.LEVEL_DEBUG, decode(""));
      writeFull(out);
      return;
    }

    out.writeTag(decode(""));
    writeOrpcThis(out);

    out.writeUuid(clsid, decode(""));
    out.writeUnsignedInt(0, decode(""), decode(""));
    out.writeUnsignedInt(0, decode(""), decode(""));
    AuthBase authBase = AuthBase.current();
    // For example, no AuthBase or a NullAuth writes 1, and any other AuthBase writes its
    // getLevel().
    out.writeUnsignedInt(authBase == null || authBase instanceof NullAuth ? 1 :
      authBase.getLevel(), decode(""), decode(""));
    out.writeUnsignedInt(0, decode(""), decode(""));
    out.writeUnsignedInt(1, decode(""), decode(""));
    // The value comes from the stream's nextSequence at write time; it is not stored in the
    // request.
    out.writeUnsignedInt(out.nextSequence(), decode(""), decode(""));
    out.writeUnsignedInt(1, decode(""), decode(""));
    out.writeUuid(iid, decode(""));
    out.writeWord(1, decode(""), decode(""));

    out.writeUnsignedInt(1, decode(""), decode(""));
    out.writeWord(7, decode(""), decode(""));
    out.endStructure();
  }

  void readResponse(PacketReader in)
    throws IOException, AutomationException
  {
    in.readTag(decode(""));
    readOrpcThat(in);

    oxid = in.readUInt64(decode(""), decode(""));

    long dataPointer = in.readUnsignedInt(decode(""), decode(""));
    // A zero pointer skips the table and leaves bindings null.
    if (dataPointer != 0)
    {
      long alignment = in.readUnsignedInt(decode(""), decode(""));
      bindings = new BindingTable(in);
    }

    ipid = in.readUuid(decode(""), decode(""));
    long authnHint = in.readUnsignedInt(decode(""), decode(""));

    in.readTag(decode(""));
    versionMajor = in.readWord(decode(""), decode(""));
    versionMinor = in.readWord(decode(""), decode(""));
    Log.log(Log.LEVEL_DEBUG, decode("") + versionMajor + "" + versionMinor);    
    in.endStructure();

    // The status is checked only after oxid, bindings, ipid and the version pair are stored, so
    // those getters can hold values even when this throws.
    long status = in.readUnsignedInt(decode(""), decode(""));
    if (status != 0)
      throw new AutomationException(status);

    in.readUnsignedInt(decode(""), decode(""));
    in.readUnsignedInt(decode(""), decode(""));
    // Two more ints and the close of the structure follow the object reference.
    objRef = new StdObjRef(false, in);
    in.readUnsignedInt(decode(""), decode(""));
    in.readUnsignedInt(decode(""), decode(""));
    in.endStructure();
  }

  int getOpnum()
  {
    return 0;
  }

  /**
   * Each character is XORed with a key picked by its index modulo 5, for example index 5 reuses
   * the key of index 0.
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
          key = 102;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 45;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
