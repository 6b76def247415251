/*
 * Runs the server side of one RPC connection: newPDU reads each fragment from the input stream and
 * dispatches it by packet type, with bind, alter-context and credential PDUs handled at once and
 * request fragments merged per call id before handleRequest parses them. handleRequest sends calls
 * that carry an object UUID to the object exporter with the caller's credentials, and all other
 * calls to the resolver. State that bind sets (maximum fragment size, the bind ack with its NTLM
 * context, the interface id) is read by later PDUs and by sendFragments, so a bind must come
 * before any request. Listeners shared by every instance are told when a connection opens, at its
 * first request, and when it closes.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ServerPduHandler implements PDUFeedable, RpcConstants
{
  private OutputStream out;

  private String[] endpoints;
  private int localPort;
  private InetAddress remoteAddress;
  private int remotePort;
  /**
   * Association group id put into each bind ack; it starts at 1 and goes up by one for each bind
   * on this connection.
   */
  private int nextAssocGroup = 1;
  private PrintStream logStream;
  private String clientName = decodeString("");
  /**
   * True from construction until the first request has notified the listeners; connectionClosed
   * sends a close notice only once it is false.
   */
  private boolean pendingNotify = false;
  /**
   * Set from the peer's maximum receive fragment at bind, and used by sendFragments to size
   * response fragments.
   */
  private int maxFragmentSize;
  private CallerCredentials callerCredentials;
  private Uuid interfaceId;
  /**
   * Last bind ack sent; handleCredentials checks its NTLM context, and newPDU and connectionClosed
   * release it.
   */
  private NtlmAuthPdu bindAck;
  /**
   * Static, so every handler instance shares one listener list.
   */
  private static Vector connectionListeners = new Vector();
  /**
   * Partial request bodies, one ByteArrayOutputStream per call id, held until the fragment with
   * the last-frag flag arrives.
   */
  private Hashtable fragmentBuffers = new Hashtable();
  /**
   * Number of PDUs received on this connection, used only in log messages.
   */
  private int pduCount;

  ServerPduHandler(OutputStream out, String[] endpoints, int localPort, InetAddress remoteAddress, int remotePort)
  {
    this.endpoints = endpoints;
    this.localPort = localPort;
    this.out = out;
    this.remoteAddress = remoteAddress;
    this.remotePort = remotePort;
    pendingNotify = true;
  }

  /**
   * The ack is written before interfaceId is set, so if the write fails, the previous interface id
   * stays in place.
   */
  private final void handleBind(PacketReader input) throws IOException
  {

    RpcBind bindpkt = new RpcBind(input);

    maxFragmentSize = bindpkt.getPeerMaxRecvFrag();

    sendBindAck(bindpkt);

    interfaceId = bindpkt.getPeerUuid();
  }

  /**
   * Each call takes a new association group. The fragment and auth lengths are patched into the
   * header bytes only after the whole ack has been written, because the total length is known only
   * then.
   */
  private final NtlmAuthPdu sendBindAck(RpcBind inPdu) throws IOException
  {
    NDROutputStream outPdu = new NDROutputStream(true, logStream);

    bindAck = new NtlmAuthPdu(inPdu, nextAssocGroup++, localPort + "");
    bindAck.write(outPdu);

    byte[] outPduBytes = outPdu.getBuffer();
    RpcFragmentHeader.writeLengths(outPduBytes, outPduBytes.length, bindAck.getAuthLength(), true);
    outPdu.dump(outPduBytes);
    out.write(outPduBytes);
    return bindAck;
  }

  /**
   * No reply is written. When bind set up no NTLM context, or the PDU has no NT response, the
   * caller is recorded as unauthenticated; otherwise the authenticated flag is the result of
   * verifying the responses.
   */
  private final void handleCredentials(PacketReader input) throws IOException
  {
    RpcFragmentHeader fh = new RpcFragmentHeader(input);

    ResponsePdu inPdu = new ResponsePdu(input, fh);

    if (bindAck.ntlmAuth == null || inPdu.ntResponse == null)

    {
      Log.log(Log.LEVEL_DEBUG, decodeString("") + inPdu.domain + "" + inPdu.user + decodeString(""));

      callerCredentials = new CallerCredentialsImpl(inPdu.domain, inPdu.user, false);
    }
    else
    {
      boolean authenticated = bindAck.ntlmAuth.verify(inPdu.domain, inPdu.user, inPdu.ntResponse, inPdu.lmResponse);

      Log.log(Log.LEVEL_DEBUG, decodeString("") + inPdu.domain + "" + inPdu.user + decodeString(""));

      callerCredentials = new CallerCredentialsImpl(inPdu.domain, inPdu.user, authenticated);
    }
  }

  /**
   * Switches the interface id to the one in the alter-context PDU and replies with an ack carrying
   * that call id and an auth length of 0.
   */
  private final void handleAlter(PacketReader input) throws IOException
  {
    RpcFragmentHeader fh = new RpcFragmentHeader(input);
    RpcAlterContext inPkt = new RpcAlterContext(input, fh);

    interfaceId = inPkt.getPeerUuid();

    NtlmAuthPdu outPdu = new NtlmAuthNullPdu(inPkt, inPkt.getCallId(), localPort + "");

    NDROutputStream strm = new NDROutputStream(true, logStream);
    outPdu.write(strm);

    byte[] outPduBytes = strm.getBuffer();
    RpcFragmentHeader.writeLengths(outPduBytes, outPduBytes.length, 0, true);
    strm.dump(outPduBytes);
    out.write(outPduBytes);
  }

  /**
   * Prints the number of registered connection listeners.
   */
  static void printConnectionCount(PrintStream stream)
  {
    stream.println(decodeString("") + connectionListeners.size());
  }

  static void addConnectionListener(ConnectionListener cl)
  {
    connectionListeners.addElement(cl);
  }

  static void removeConnectionListener(ConnectionListener cl)
  {
    connectionListeners.removeElement(cl);
  }

  /**
   * When a connection opens, each listener gets the remote address and caller identity, which is
   * null/null/false if no credentials PDU was received. The first listener that returns false ends
   * the loop with an IOException, so later listeners are not asked.
   */
  private final void notifyConnectionListeners(boolean connectionOpened) throws IOException
  {
    for (Enumeration e = connectionListeners.elements(); e.hasMoreElements();)
    {
      ConnectionListener listener = (ConnectionListener) e.nextElement();
      if (connectionOpened)
      {
        String clientDomain = callerCredentials == null ? null : callerCredentials.getCallerDomain();
        String clientUser = callerCredentials == null ? null : callerCredentials.getCallerUser();
        boolean authenticated = callerCredentials == null ? false : callerCredentials.isCallerAuthenticated();

        if (!listener.newConnection(remoteAddress, clientDomain, clientUser, authenticated))
          throw new IOException(Messages.CONNECTION_LISTENER_REJECTED_CONNECTION);
      }
      else
        listener.connectionClosed(remoteAddress);
    }
  }

  private final void handleRequest(PacketReader input) throws IOException
  {
    RpcFragmentHeader fh = new RpcFragmentHeader(input);
    // The first 32-bit field of the request header is read and discarded; the presentation context
    // id and opnum follow it.
    input.readUnsignedInt(decodeString(""), decodeString(""));
    int presContextId = input.readUnsignedShort(decodeString(""), decodeString(""));
    int opNum = input.readUnsignedShort(decodeString(""), decodeString(""));
    Uuid ipid = null;
    Uuid causalityId = null;

    // Only requests flagged as carrying an object UUID have an IPID followed by an ORPCTHIS block.
    if (fh.hasObjectUuid())
    {
      ipid = input.readUuid(decodeString(""), decodeString(""));
      input.align(true);
      causalityId = readOrpcThis(input);
    }

    input.align(true);

    // the listeners are asked at the connection's first request, to an object or to the resolver
    if (pendingNotify)
    {
      clientName = Messages.PRODUCT_NAME + decodeString("");
      pendingNotify = false;
      // Listeners are notified before the call is dispatched, so a rejection throws before the
      // call runs.
      notifyConnectionListeners(true);
    }

    // Calls aimed at an object are queued on the exporter with the caller's credentials; all other
    // calls run on the resolver at once, without credentials.
    if (ipid != null)
    {
      clientName = Messages.PRODUCT_NAME + decodeString("");
      OxidResolverService.exporter.scheduleRequest(this, input, opNum, fh.getCallId(), presContextId, ipid,
        causalityId, fh.getAuthLength(), callerCredentials, logStream);
      return;
    }

    OxidResolverService.instance.handleCall(this, input, opNum, fh.getCallId(), presContextId, ipid, causalityId,
      fh.getAuthLength(), logStream);
  }

  /**
   * Reads past the ORPCTHIS block and returns only its causality id. When the extensions pointer
   * is non-zero, each entry's header fields and its len data bytes are consumed and discarded.
   */
  private final Uuid readOrpcThis(PacketReader input) throws IOException
  {
    input.beginSection(decodeString(""));
    input.beginSection(decodeString(""));
    input.readUnsignedShort(decodeString(""), decodeString(""));
    input.readUnsignedShort(decodeString(""), decodeString(""));
    input.endSection();
    input.readUnsignedInt(decodeString(""), decodeString(""));
    input.readUnsignedInt(decodeString(""), decodeString(""));

    Uuid causalityId = input.readUuid(decodeString(""), decodeString(""));

    if (input.readUnsignedInt(decodeString(""), decodeString("")) != 0)
    {
      input.beginSection(decodeString(""));
      long itfc = input.readUnsignedInt(decodeString(""), decodeString(""));
      input.readUnsignedInt(decodeString(""), decodeString(""));

      for (int i = 0; i < itfc; i++)
      {
        input.beginSection(decodeString(""));
        input.readUuid(decodeString(""), decodeString(""));
        long len = input.readUnsignedInt(decodeString(""), decodeString(""));
        input.readUuid(decodeString(""), decodeString(""));
        input.readUnsignedInt(decodeString(""), decodeString(""));
        input.readFully(new byte[(int) len], decodeString(""));
      }
      input.skip(8);
      input.endSection();
    }

    input.endSection();
    return causalityId;
  }

  /**
   * Drops any partly merged requests and releases the NTLM context. Listeners get a close notice
   * only if they were told of the opening, and any IOException they throw is ignored.
   */
  public void connectionClosed()
  {
    fragmentBuffers.clear();
    if (bindAck != null && bindAck.ntlmAuth != null)
    {
      bindAck.ntlmAuth.release();
      bindAck.ntlmAuth = null;
    }
    try
    {
      // listeners are told of the close of a connection they were told of
      if (!pendingNotify)
        notifyConnectionListeners(false);
    }
    catch (IOException e)
    {}
  }

  /**
   * Reads the fixed-size header first, to learn the fragment length, and then reads the rest of
   * the fragment into fullPdu. Each handler below re-parses the complete bytes from the start.
   */
  public void newPDU(InputStream input) throws IOException
  {
    IRpcCommonHeader consts = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    pduCount++;


    PacketReader is = new PacketReader(true, input, logStream);
    byte[] headerBuf = new byte[consts.getValue(21)];

    is.readBytes(headerBuf, 0, headerBuf.length, null); // at least header length

    byte[] fullPdu;
    int fragmentLength = RpcFragmentHeader.readFragLength(headerBuf, true);
    fullPdu = new byte[fragmentLength];

    // A fragment length shorter than the header is logged and the PDU dropped, without reading any
    // more bytes for it.
    if (fragmentLength < headerBuf.length)
    {
      Log.logWarning(Messages.translate(Messages.PDU_HEADER_LARGER_THAN_BODY, new Object[] {clientName,
        Integer.toString(pduCount), Integer.toString(headerBuf.length), Integer.toString(fragmentLength)}));
      is.dump(headerBuf);
      return;
    }

    System.arraycopy(headerBuf, 0, fullPdu, 0, headerBuf.length);

    is.readBytes(fullPdu, headerBuf.length, fragmentLength - headerBuf.length, null);

    byte packetType = RpcFragmentHeader.getPacketTypeByte(fullPdu);

    if (packetType == consts.getValue(3))
    { // bind
      is.dump(fullPdu);
      handleBind(new PacketReader(true, new ByteArrayInputStream(fullPdu), logStream));
      return;
    }
    if (packetType == consts.getValue(6))
    { // alter
      handleAlter(new PacketReader(true, new ByteArrayInputStream(fullPdu), logStream));
      return;
    }
    if (packetType == consts.getValue(8))
    {
      handleCredentials(new PacketReader(true, new ByteArrayInputStream(fullPdu), logStream));
      return;
    }
    else if (packetType != consts.getValue(0))
    { // not a request
      is.dump(fullPdu);
      Log.logWarning(Messages.translate(Messages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, new Object[] {
        clientName, Integer.toString(pduCount), Integer.toString(packetType)}));
      throw new RuntimeException(Messages.translate(Messages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(packetType)));
    }

    // Requires an earlier bind, since bindAck is dereferenced. The NTLM context is released at the
    // first request, so a later credentials PDU is recorded as unauthenticated.
    if (bindAck.ntlmAuth != null)
    {
      bindAck.ntlmAuth.release();
      bindAck.ntlmAuth = null;
    }

    Long callId = new Long(RpcFragmentHeader.readCallId(fullPdu, true));
    ByteArrayOutputStream fragmentBuf = (ByteArrayOutputStream) fragmentBuffers.get(callId);
    boolean isFirstFragment = fragmentBuf == null;
    // A fragment is treated as a whole request only when no buffer exists for its call id and it
    // carries the last-frag flag.
    boolean isSingleFragment = isFirstFragment && RpcFragmentHeader.hasLastFragFlag(fullPdu);

    if (isSingleFragment)
    {
      Log.log(Log.LEVEL_DEBUG, clientName + pduCount + decodeString("") + callId);
      is.dump(fullPdu);
      handleRequest(new PacketReader(true, new ByteArrayInputStream(fullPdu), logStream));
      return;
    }

    PacketReader pduReader = is.forBytes(fullPdu);
    RpcFragmentHeader fh = new RpcFragmentHeader(pduReader);
    // The trailer is the auth verifier plus its 8-byte security trailer. For example, an auth
    // length of 16 gives a trailer of 24 bytes; the header is 24 bytes, or 40 with an object UUID.
    int trailerLength = 0;
    if (fh.getAuthLength() != 0)
    {
      trailerLength = fh.getAuthLength() + 8;
    }
    int rpcObjExtLength = 16 * (fh.hasObjectUuid() ? 1 : 0);
    int rpcHeaderLength = 24 + rpcObjExtLength;

    // The first fragment keeps its header, so the merged buffer parses like a single request; only
    // its trailer is dropped.
    if (isFirstFragment)
    { // first fragment
      Log.log(Log.LEVEL_DEBUG, clientName + pduCount + decodeString("") + callId);
      pduReader.readUnsignedInt(decodeString(""), decodeString(""));
      fragmentBuf = new ByteArrayOutputStream(fullPdu.length);
      fragmentBuffers.put(callId, fragmentBuf);
      fragmentBuf.write(fullPdu, 0, fullPdu.length - trailerLength);
    }
    else if (!RpcFragmentHeader.hasLastFragFlag(fullPdu))
    { // middle fragment
      Log.log(Log.LEVEL_DEBUG, clientName + pduCount + decodeString("") + callId);
      // A middle fragment loses both header and trailer. For example, a 1024-byte fragment with no
      // object UUID and an auth length of 16 adds bytes 24 to 999, which is 976 bytes.
      fragmentBuf.write(fullPdu, rpcHeaderLength, fullPdu.length - trailerLength - rpcHeaderLength);
    }
    else
    { // last fragment
      Log.log(Log.LEVEL_DEBUG, clientName + pduCount + decodeString("") + callId);
      // Only the header is removed here, so the last fragment's trailer ends the merged buffer, as
      // it would in a single-fragment request.
      fragmentBuf.write(fullPdu, rpcHeaderLength, fullPdu.length - rpcHeaderLength);
      fragmentBuffers.remove(callId);
      byte[] mergedReq = fragmentBuf.toByteArray();
      pduReader.dump(mergedReq);
      handleRequest(new PacketReader(true, new ByteArrayInputStream(mergedReq), logStream));
    }

  }

  /**
   * Encodes the exception as the fault body and prefixes a fragment header for the call id; the
   * lengths are patched in afterwards. Because both send methods are synchronized on this handler,
   * faults and response fragments do not interleave on out. IOExceptions are dropped, so the
   * caller is not told of a failed send.
   */
  synchronized final void sendFault(OffsetIOException e, long callId, int presContextId)
  {
    IRpcCommonHeader consts = (IRpcCommonHeader) InternalInstanciator.getObj(this);

    try
    {
      NDROutputStream dataStream = new NDROutputStream(true, logStream);
      e.writeTo(dataStream);

      byte[] data = dataStream.getBuffer();

      NDROutputStream pdu = new NDROutputStream(true, logStream);
      RpcFragmentHeader fh = new RpcFragmentHeader(consts.getValue(2), consts.getValue(26), callId);
      fh.write(pdu);
      pdu.writeBytes(data, 0, data.length, null);

      byte[] pduArray = pdu.getBuffer();
      RpcFragmentHeader.writeLengths(pduArray, pduArray.length, 0, true);
      pdu.dump(pduArray);
      out.write(pduArray);
      out.flush();
    }
    catch (IOException exc)
    {}
  }

  /**
   * Writes the ORPCTHAT block. With no error, it writes zero flags and a null extensions pointer.
   * With an error, it writes a referent id and a one-entry extension array holding an error custom
   * objref.
   */
  final static void writeOrpcThat(NDROutputStream out, AutomationException err) throws IOException
  {

    out.beginSection(decodeString(""));

    out.writeUnsignedInt(0, decodeString(""), decodeString(""));

    if (err == null)
    {
      out.writeUnsignedInt(0, decodeString(""), decodeString(""));
      out.endSection();
    }
    else
    {
      out.writeUnsignedInt(out.nextSequence(), decodeString(""), decodeString(""));
      out.beginSection(decodeString(""));

      out.writeUnsignedInt(1, decodeString(""), decodeString(""));
      out.writeUnsignedInt(0, decodeString(""), decodeString(""));
      out.beginSection(decodeString(""));

      Uuid uuid = new Uuid(decodeString(""));
      out.writeUuid(uuid, decodeString(""));

      // The objref is first encoded into a scratch stream only to measure its size; it is then
      // encoded again into a substream of out for the actual bytes.
      NDROutputStream dataStream = new NDROutputStream(true, null);
      StdObjRef.writeErrorCustomObjRef(dataStream, err);
      byte[] data = dataStream.getBuffer();
      int size = data.length - 4;
      // round the custom objref size up to a multiple of 8
      int padding = 8 - size % 8;
      out.writeUnsignedInt(size + (padding == 8 ? 0 : padding), decodeString(""), decodeString(""));
      out.writeUuid(new Uuid(decodeString("")), decodeString(""));
      dataStream = out.newSubStream(true);
      StdObjRef.writeErrorCustomObjRef(dataStream, err);
      data = dataStream.getBuffer();
      out.writeBytes(data, 0, data.length, null);
    }
  }

  /**
   * Splits the response body into fragments of at most maxData bytes. Each fragment repeats the
   * whole body length, the presentation context id and two zero octets before its slice of the
   * body.
   */
  synchronized final void sendFragments(NDROutputStream data, long callId, int presContextId, long authContextId)
  {
    IRpcCommonHeader consts = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    // room for the body: the response header and, when authenticated, the padding, sec_trailer and verifier
    int maxData = maxFragmentSize - 24 - (authContextId != 0 ? 15 + 8 + 16 : 0);

    try
    {
      int outSz;
      byte[] dataArray = data.getBuffer();
      for (int ofs = 0; ofs < dataArray.length;)
      {
        outSz = dataArray.length - ofs;
        if (outSz > maxData)
        {
          outSz = maxData;
        }

        // The fragment at offset 0 gets the first-frag flag, and the one that reaches the end of
        // the body gets the last-frag flag; a body that fits in one fragment gets both. For
        // example, a 10000-byte body with maxData 5816 is sent as 5816 bytes and then 4184 bytes.
        int flags = ofs == 0 ? consts.getValue(24) : 0;
        flags |= (outSz == dataArray.length - ofs ? consts.getValue(25) : 0);

        NDROutputStream pdu = new NDROutputStream(true, logStream);
        RpcFragmentHeader fh = new RpcFragmentHeader(consts.getValue(1), flags, callId);
        fh.write(pdu);
        pdu.writeUnsignedInt(dataArray.length, decodeString(""), decodeString(""));
        pdu.writeWord(presContextId, decodeString(""), decodeString(""));
        pdu.writeOctet(0, decodeString(""), decodeString(""));
        pdu.writeOctet(0, decodeString(""), decodeString(""));

        pdu.writeBytes(dataArray, ofs, outSz, null);

        if (authContextId != 0)
        {
          // authentication verifier
          pdu.beginSection(decodeString(""));

          // padLength records how many bytes the alignment and padding added after the body; that
          // count goes into the verifier header.
          int padStart = pdu.position();

          pdu.align(true);

          pdu.writePadding(16);
          int padLength = pdu.position() - padStart;

          pdu.writeOctet(10, decodeString(""), decodeString(""));
          pdu.writeOctet(2, decodeString(""), decodeString(""));

          pdu.writeOctet(padLength, decodeString(""), decodeString(""));
          pdu.writeOctet(0, decodeString(""), decodeString(""));
          pdu.writeUnsignedInt(authContextId, decodeString(""), decodeString(""));

          // The 16-byte signature is all zeros except a first byte of 1.
          byte[] signature = new byte[16];
          signature[0] = 1;

          pdu.writeBytes(signature, 0, 16, decodeString(""));

          pdu.endSection();
        }

        byte[] pduArray = pdu.getBuffer();
        // The auth length is 16, the signature size, whenever a verifier was written.
        RpcFragmentHeader.writeLengths(pduArray, pduArray.length, authContextId == 0 ? 0 : 16, true);
        pdu.dump(pduArray);
        out.write(pduArray);
        out.flush();
        ofs += outSz;
      }
    }
    catch (IOException e)
    {}
  }

  /**
   * XORs each character with the key for its position; an empty input returns an empty string.
   */
  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();

    for (int i = 0, n = chars.length; i < n; ++i)
    {
      chars[i] ^= keyFor(i);
    }

    return new String(chars);
  }

  /**
   * The key depends only on i % 5, so it repeats every five characters.
   */
  private static int keyFor(int i)
  {
    switch (i % 5)
    {
    case 0:
      return 0x1C;
    case 1:
      return 0x59;
    case 2:
      return 0x3E;
    case 3:
      return 0x14;
    default:
      return 0x57;
    }
  }
}
