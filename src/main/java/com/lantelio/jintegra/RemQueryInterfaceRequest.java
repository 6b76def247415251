/*
 * Asks for one extra interface, iid, on the object named by ipid, and keeps the StdObjRef from the
 * reply for getObjRef. writeRequest writes the ORPC header, the ipid, the constant 30, a count of
 * 1 and a one-element array holding iid. readResponse walks the reply's header, a status, a
 * per-result flag and status, and then the object reference.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemQueryInterfaceRequest extends Rpc
{
  Uuid ipid;
  Uuid iid;
  /**
   * Set only by readResponse, so it is null before that call and also null after a non-zero result
   * status.
   */
  StdObjRef objRef;

  StdObjRef getObjRef()
  {
    return objRef;
  }

  RemQueryInterfaceRequest(Uuid ipid, Uuid iid)
  {
    this.ipid = ipid;
    this.iid = iid;
  }

  String getRpcName()
  {
    return decode("");
  }

  void writeRequest(NDROutputStream out)
    throws IOException
  {
    out.writeTag(decode(""));
    writeOrpcThis(out);
    out.writeUuid(ipid, decode(""));
    out.writeUnsignedInt(30, decode(""), decode(""));
    out.writeWord(1, decode(""), decode(""));
    out.writeTag(decode(""));
    // This array length matches the count of 1 written above, because only one iid is requested.
    out.writeUnsignedInt(1, decode(""), decode(""));
    out.writeUuid(iid, decode(""));
    out.endStructure();
  }

  void readResponse(PacketReader in)
    throws IOException
  {
    in.readTag(decode(""));
    readOrpcThat(in);
    in.readTag(decode(""));

    long status = in.readUnsignedInt(decode(""), decode(""));
    // When this value is zero, the method reads readCount ints, appends each one in hex to qiFail,
    // logs the list and then throws a RuntimeException, so no objRef is produced on this path.
    if (status == 0)
    {
      StringBuffer qiFail = new StringBuffer();

      // collect the returned values for the failure message
      int qiResultCount = in.readCount();
      int i = 0;
      boolean atCheck = Dispatch.flowMode == 0;
      while (true)
      {
        if (atCheck)
        {
          if (i >= qiResultCount)
          {
            Log.warn(Messages.translate(Messages.NO_QI_RESULT, qiFail));
            throw new RuntimeException(Messages.NO_QI_RESULTS_IN_RESPONSE);
          }
          atCheck = false;
          continue;
        }
        int iid = in.readInt(null, null);
        qiFail.append(Integer.toHexString(iid) + " ");
        i++;
        atCheck = true;
      }
    }

    // Only a value of 1 leads on to a result status and an object reference; any other value goes
    // straight to closing the structure.
    if (in.readUnsignedInt(decode(""), decode("")) == 1)
    {
      status = in.readUnsignedInt(decode(""), decode(""));
      if (status != 0)
      {
        Log.warn(decode("") + status);
        // Returning here skips the closing endStructure calls and the trailing status read.
        return;
      }
      else
      {
        // The reader is moved past padding to an 8-byte boundary before StdObjRef parses from it.
        in.skipPadding(8);
        objRef = new StdObjRef(in);
        Log.log(Log.LEVEL_DEBUG, decode("") + objRef);
      }
    }
    in.endStructure();

    status = in.readUnsignedInt(decode(""), decode(""));
    in.endStructure();
  }

  int getOpnum()
  {
    return 3;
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
          key = 53;
          break;
        case 1:
          key = 55;
          break;
        case 2:
          key = 27;
          break;
        case 3:
          key = 56;
          break;
        default:
          key = 114;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
