/*
 * Base for one DCE/RPC request and response exchange. call() marshals the subclass body through
 * writeRequest, splits it into request PDUs sized to the connection's maximum transmit fragment,
 * and sends each PDU with an optional auth trailer. Unless isStreamed() is true, it then waits for
 * the reply packets and checks the first packet's type. It joins the body bytes of all packets and
 * hands them to readResponse. writeOrpcThis and readOrpcThat handle the ORPC this/that structures
 * that subclasses marshal, and a fault found in ORPC_THAT is kept in lastException. The causality
 * id acquired while writing and the connection handler are both released when call() ends.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

abstract class Rpc implements Instanciable {
    /**
     * Bytes of fixed PDU header counted against each fragment. It is set once, when the class
     * loads, from common-header value 21 plus 8.
     */
    private static int headerLength = 0;
    /**
     * Boundary that both the request auth padding and the response auth padding are aligned to.
     */
    private static int alignment = 16;

    static {
        headerLength = ((IRpcCommonHeader) InternalInstanciator
                .getObj(new HeaderSource())).getValue(21) + 8;
    }

    /** The remote connection */
    RpcConnectionHandler connection;

    /** The call id */
    long callId;

    abstract String getRpcName();

    abstract int getOpnum();

    /**
     * Fault decoded from an ORPC_THAT error entry by readFault; null until one is seen.
     * getException returns it.
     */
    AutomationException lastException;

    AutomationException getException() {
        return lastException;
    }

    /**
     * Filled by writeOrpcThis with the acquired causality id. call() releases it in its finally
     * block when it is non-null and callId is nonzero.
     */
    Uuid objectId = null;

    /**
     * Zero means unset, and writeOrpcThis refuses to run until setVersion supplies a nonzero
     * major.
     */
    int majorVersion = 0;
    int minorVersion = 0;

    void setObjectId(Uuid uuid) {
        objectId = uuid;
    }

    void setVersion(int major, int minor) {
        majorVersion = major;
        minorVersion = minor;
    }

    /**
     * Writes the ORPC_THIS struct: a version pair, two zero words, the causality id and a trailing
     * zero. callId must already hold the current call's id, which call() assigns before it runs
     * writeRequest.
     */
    final void writeOrpcThis(NDROutputStream stream) throws IOException {
        if (majorVersion == 0) {
            throw new RuntimeException(Messages.COM_VERSION_NOT_INITIALIZED_IN_RPC);
        }

        stream.beginStruct(decryptString(""));
        stream.beginStruct(decryptString(""));

        stream.writeWord(majorVersion, decryptString(""), decryptString(""));
        stream.writeWord(minorVersion, decryptString(""), decryptString(""));

        stream.endStruct();

        stream.writeUnsignedInt(0L, decryptString(""), decryptString(""));
        stream.writeUnsignedInt(0L, decryptString(""), decryptString(""));

        // Acquired per call id and RPC name and kept in objectId so that call()'s finally block
        // can release the same id.
        objectId = CausalityIds.acquire(callId, getRpcName());
        stream.writeUuid(objectId, decryptString(""));

        stream.writeUnsignedInt(0L, decryptString(""), decryptString(""));

        stream.endStruct();
    }

    /**
     * Appends the 24-byte auth trailer: 8 bytes of sec_trailer fields plus a 16-byte verifier.
     * This matches the authLength of 24 and the header auth length of 16 that call() uses. Nothing
     * is written for NullAuth.
     */
    private void writeAuth(RpcConnectionHandler connection, NDROutputStream stream)
            throws IOException {
        if (connection.getAuth() instanceof NullAuth) {
            return;
        }

        stream.setLittleEndian(true);

        stream.beginStruct(decryptString(""));

        long authContextId = connection.getAuthContextId();

        // The padding length is measured rather than computed, so the trailer records exactly how
        // many bytes writePadding added to reach the 16-byte boundary.
        int padStart = stream.getPosition();
        stream.writePadding(alignment);
        int padLength = stream.getPosition() - padStart;

        stream.writeOctet(10, decryptString(""),
                decryptString(""));
        stream.writeOctet(2, decryptString(""),
                decryptString(""));
        stream.writeOctet(padLength, decryptString(""), decryptString(""));
        stream.writeOctet(0x00, decryptString(""), decryptString(""));
        stream.writeUnsignedInt(authContextId, decryptString(""), decryptString(""));

        /*
         * 16 byte verifier, version 1 in the first byte
         */
        byte[] verifier = new byte[16];
        verifier[0] = 1;

        stream.writeBytes(verifier, 0, verifier.length,
                decryptString(""));

        stream.endStruct();
    }

    /**
     * Reads ORPC_THAT. When the second word is nonzero, it reads an extension array of nResults
     * entries, and each entry holds a UUID pair and a data block of data_len bytes.
     */
    void readOrpcThat(PacketReader stream) throws IOException {
        int flag = Dispatch.controlFlag;

        stream.beginStruct(decryptString(""));
        stream.readUnsignedInt(decryptString(""), decryptString(""));
        if (stream.readUnsignedInt(decryptString(""), decryptString("")) != 0L) {
            stream.beginStruct(decryptString(""));
            long nResults = stream.readUnsignedInt(decryptString(""), decryptString(""));
            stream.readUnsignedInt(decryptString(""), decryptString(""));

            // With flag zero the loop is a plain counted loop. The count check passes, continue
            // clears checkCount, and the body opens the entry struct.
            int i = 0;
            // a nonzero control flag enters the body before the count is checked
            boolean checkCount = flag == 0;
            while (true) {
                if (checkCount) {
                    if (i < nResults) {
                        checkCount = false;
                        continue;
                    }
                    stream.readPadding(8);
                    if (flag == 0) {
                        stream.endStruct();
                        break;
                    }
                } else {
                    stream.beginStruct(decryptString(""));
                }

                stream.readPadding(8);
                // Only the first entry carries its own UUID; every later entry is compared as
                // NULL_UUID.
                Uuid uuidSecondary = (i == 0) ? stream.readUuid(decryptString(""), decryptString("")) : InterfaceIds.NULL_UUID;
                long data_len = stream.readUnsignedInt(decryptString(""), decryptString(""));
                Uuid ndrUUID = stream.readUuid(decryptString(""), decryptString(""));

                Log
                        .log(3, decryptString("") + uuidSecondary + decryptString("") + ndrUUID);

                // The error pattern is the first UUID being one of the two error ids or the null
                // id, together with the second UUID equal to ERR_UUID3. Its block is parsed as a
                // fault instead of being skipped.
                if ((uuidSecondary.equals(InterfaceIds.ERR_UUID1)
                        || uuidSecondary.equals(InterfaceIds.ERR_UUID2) || uuidSecondary
                        .equals(InterfaceIds.NULL_UUID))
                        && ndrUUID.equals(InterfaceIds.ERR_UUID3)) {
                    /* fault packet folowing */
                    byte[] data = readBlock(stream, data_len, null);

                    readFault(stream, data);

                    // With flag zero the fault block is consumed once. A nonzero flag also reads
                    // one more word and another block of the same length.
                    if (flag != 0) {
                        /* discard */
                        stream.readUnsignedInt(decryptString(""), decryptString(""));
                        readBlock(stream, data_len, decryptString(""));
                    }
                } else {
                    stream.readUnsignedInt(decryptString(""), decryptString(""));
                    readBlock(stream, data_len, decryptString(""));
                }

                stream.endStruct();

                i++;
                checkCount = true;
            }
        }
        stream.endStruct();
    }

    /**
     * Reads exactly length bytes in pieces of at most 4096. For example, 10000 bytes are read as
     * 4096, then 4096 into the shared chunk, then 1808 into a fresh array. A length of zero
     * returns an empty array without reading.
     */
    private static byte[] readBlock(PacketReader stream, long length, String name)
            throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("invalid block length: " + length);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] chunk = new byte[(int) Math.min(length, 4096L)];
        long left = length;
        while (left > 0) {
            int n = (int) Math.min(left, chunk.length);
            byte[] part = (n == chunk.length) ? chunk : new byte[n];
            stream.readBytes(part, name);
            os.write(part, 0, n);
            left -= n;
        }
        return os.toByteArray();
    }

    /**
     * Parses the fault block on its own sub-reader in little-endian order, skips whatever follows
     * the object reference up to data.length, and stores the converted exception.
     */
    void readFault(PacketReader stream, byte[] data) throws IOException {
        stream = stream.subReader(data);
        stream.setLittleEndian(true);
        StdObjRef stdObjRef = new StdObjRef(false, false, stream);
        int pad = data.length - stream.getPosition();
        stream.readBytes(new byte[pad], decryptString(""));
        lastException = stdObjRef.toException();
    }

    /**
     * Subclasses return true when no reply is awaited. call() then registers the call id as
     * streamed instead of blocking in waitForResponse.
     */
    boolean isStreamed() {
        return false;
    }

    /**
     * The full marshalled request body, before fragmentation; kept for getRequestData.
     */
    private byte[] requestBytes;

    /**
     * The joined body bytes of all response packets, minus each packet's 24-byte prefix and auth
     * trailer.
     */
    private byte[] responseBytes;

    byte[] getRequestData() {
        return requestBytes;
    }

    byte[] getResponseData() {
        return responseBytes;
    }

    /**
     * The connection must already be marked in use. The handler is released in the finally block
     * whatever the outcome, so callers must not reuse it after this returns or throws.
     */
    void call(RpcConnectionHandler connection, Uuid ipid, long callId,
              Uuid interfaceId) throws IOException {

        int flag = Dispatch.controlFlag;
        if (!connection.inUse) {
            throw new RuntimeException(
                    Messages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
        }

        try {
            this.connection = connection;
            this.callId = callId;

            // Binds before marshalling, since getContextId(interfaceId) is read for every
            // fragment.
            connection.bind(interfaceId);

            /*
			 * build request using a dummy stream to discover its size
			 */
            NDROutputStream stream = connection.newOutputStream();
            stream.setLittleEndian(true);
            // The offset is 24, or 40 when the 16-byte ipid is written after the request fields,
            // matching where the body will sit in the PDU.
            stream.setOffset(ipid == null ? 24 : 40);
            writeRequest(stream);
            requestBytes = stream.getBuffer();

            /*
			 * perform fragmentation
			 */

            int maxSize = connection.getMaxXmitFrag();

            boolean first = true;

            int constLength = 0;

            // header
            constLength += headerLength;
            // objectId(16) or nothing
            constLength += ipid == null ? 0 : 16;
            // request+auth length
            int authLength = (connection.getAuth() instanceof NullAuth) ? 0 : 24;
            // Payload room per fragment. With auth, it is reduced so that constLength plus payload
            // ends on a 16-byte boundary. For example, with constLength 24 and maxSize 5840,
            // remaining starts at 5792; since 5816 % 16 is 8, the payload shrinks by 8 to 5784.
            int remaining = maxSize - constLength - authLength;
            if (authLength != 0) {
                int align = (constLength + remaining) % alignment;
                align = alignment - align;
                if (align == alignment) {
                    align = 0;
                }
                remaining -= align;
            }
            // One call id is used for every fragment of this request and is later used to match
            // the response.
            long requestCallId = connection.nextCallId();

            Log.log(Log.LEVEL_INFO, decryptString("") + getRpcName()
                    + decryptString("") + requestCallId + decryptString("")
                    + ipid);

            int offset = 0;
            boolean streamed;
            // a nonzero control flag enters the body before the offset is checked
            boolean checkOffset = flag == 0;
            // With flag zero the loop runs at least once, because first is true, and ends when
            // offset reaches the body length. Only at that exit is streamed set, from
            // isStreamed().
            while (true) {
                int bytesLeft;
                if (checkOffset) {
                    // an empty body still goes in one fragment
                    if (offset < requestBytes.length || first) {
                        checkOffset = false;
                        continue;
                    }
                    bytesLeft = isStreamed() ? 1 : 0;
                    if (flag == 0) {
                        streamed = bytesLeft != 0;
                        break;
                    }
                } else {
                    bytesLeft = requestBytes.length - offset;
                }

                // Each fragment takes the lesser of what is left and the per-fragment room. The
                // fragment is the last one exactly when the rest fits.
                int fragLength = bytesLeft > remaining ? remaining : bytesLeft;

                // With auth, the PDU length also counts the padding that writeAuth inserts. For
                // example, a 100-byte fragment with constLength 24 ends at 124, which needs 4
                // bytes to reach 128, giving 100+24+24+4=152.
                int pduLength = fragLength + constLength
                        + authLength;
                if (authLength != 0) {
                    int align = (fragLength + constLength) % alignment;
                    align = alignment - align;
                    if (align == alignment) {
                        align = 0;
                    }
                    pduLength += align;
                }

                boolean last = bytesLeft <= remaining;

                // With flag zero, exactly one debug line is logged for a fragmented request:
                // first, last or middle. A request sent in a single fragment logs nothing here.
                logFragment:
                if (!first || !last) {
                    if (first) {
                        Log.log(Log.LEVEL_DEBUG, decryptString("") + getRpcName()
                                + decryptString("") + requestCallId);
                        if (flag == 0) {
                            break logFragment;
                        }
                    }
                    if (last) {
                        Log.log(Log.LEVEL_DEBUG, decryptString("") + getRpcName()
                                + decryptString("") + requestCallId);
                        if (flag == 0) {
                            break logFragment;
                        }
                    }
                    Log.log(Log.LEVEL_DEBUG, decryptString("") + getRpcName()
                            + decryptString("") + requestCallId);
                }

                IRpcCommonHeader commonHeader = (IRpcCommonHeader) InternalInstanciator
                        .getObj(this);
                int pfcFlags = 0;
                // The first, last and object-id header bits come from common-header values 24, 25
                // and 27, chosen by this fragment's position and whether ipid is present.
                pfcFlags |= first ? commonHeader.getValue(24) : 0;
                pfcFlags |= last ? commonHeader.getValue(25) : 0;
                pfcFlags |= (ipid != null) ? commonHeader.getValue(27) : 0;

                first = false;

                RpcFragmentHeader packetHeader = new RpcFragmentHeader(
                        commonHeader.getValue(0), pfcFlags, requestCallId,
                        pduLength, connection.getAuth() instanceof NullAuth ? 0 : 16);

                stream = connection.newOutputStream();

                packetHeader.write(stream);

                // The alloc hint is the full body length on every fragment, not the fragment size.
                stream
                        .writeUnsignedInt(requestBytes.length, decryptString(""), decryptString(""));

                // context id, opnum
                stream.writeWord(connection.getContextId(interfaceId),
                        decryptString(""), decryptString(""));
                stream
                        .writeWord(getOpnum(), decryptString(""), decryptString(""));

                // object id
                if (ipid != null) {
                    stream.writeUuid(ipid, decryptString(""));
                }

                // offset advances by the fragment just copied, which drives both the loop test and
                // the next bytesLeft.
                stream.writeBytes(requestBytes, offset, fragLength, null);
                offset += fragLength;

                stream.setLittleEndian(true);
                writeAuth(connection, stream);

                // The buffer is sent before being handed back to the stream's pool.
                connection.send(stream.getBuffer());

                stream.release(stream.getBuffer());

                checkOffset = true;
            }

            /*
			 * read the response
			 */
            Long responseCallId = new Long(requestCallId);

            if (streamed) {
                connection.registerStreamedCall(responseCallId);
            } else {
                /*
				 * get a synchronous response
				 */
                Vector packetData = connection.waitForResponse(responseCallId);

                /*
				 * read the first response packet
				 */
                byte[] responseData = (byte[]) packetData.firstElement();
                // Only the first reply packet is parsed for the header and response fields. The
                // Enumeration loop below copies the body of every packet, the first included.
                PacketReader responseStream = connection.newReader(responseData);

                boolean integrityCheck = responseStream.hasIntegrityCheck();

                RpcFragmentHeader responseHeader = new RpcFragmentHeader(
                        responseStream);
                IRpcCommonHeader commonHeader = (IRpcCommonHeader) InternalInstanciator
                        .getObj(this);

                // Any type other than the expected response is an error. Value 2 is decoded as a
                // fault and thrown as an AutomationException carrying its status, and any other
                // type becomes a RuntimeException naming the type.
                if (responseHeader.getPacketType() != commonHeader
                        .getValue(1)) {
                    if (responseHeader.getPacketType() == commonHeader
                            .getValue(2)) {
					/*
					 * we have an exception (a fault packet)
					 */

                        OffsetIOException fault = new OffsetIOException(
                                responseStream);

                        stream.release(responseData);

                        Object params[] = {
                                Long.toString(fault.getStatus()),
                                getRpcName(), Long.toString(responseCallId.longValue()) };
                        Log.logError(Messages.translate(
                                Messages.RPC_FAULT_RECEIVED, params));

                        throw new AutomationException(fault
                                .getStatus(), Messages.INVOKE);
                    } else {
                        Object params[] = { getRpcName(),
                                Long.toString(responseCallId.longValue()),
                                Integer.toString(responseHeader.getPacketType()) };
                        Log.logError(Messages.translate(Messages.RPC_PROTOCOL_ERROR,
                                params));
                        throw new RuntimeException(
                                Messages.translate(
                                        Messages.EXPECTED_RESPONSE_BUT_GOT, Integer
                                                .toString(responseHeader
                                                        .getPacketType())));
                    }
                }

                Log.log(Log.LEVEL_INFO, decryptString("") + getRpcName()
                        + decryptString("") + responseCallId);

                // The alloc hint sizes the join buffer. The short and two octets after it are read
                // only to move past them.
                int allocHint = (int) responseStream.readUnsignedInt(
                        decryptString(""), decryptString(""));
                responseStream.readUnsignedShort(decryptString(""),
                        decryptString(""));
                responseStream.readOctet(decryptString(""),
                        decryptString(""));
                responseStream.readOctet(
                        decryptString(""), decryptString(""));

                // Bytes removed from each packet: the 24-byte prefix before the body, plus the
                // auth trailer when one is present. For example, auth length 16 gives 16+8+24=48.
                int headerAndTrailerLength = responseHeader.getAuthLength();
                if (headerAndTrailerLength != 0) {
                    headerAndTrailerLength += 8 /* auth header */;
                }
                headerAndTrailerLength += 24 /* packet header */;

                ByteArrayOutputStream os = new ByteArrayOutputStream(allocHint);

                Enumeration e = packetData.elements();
                // a nonzero control flag enters the body before the packets are checked
                boolean checkPackets = flag == 0;
                while (true) {
                    if (checkPackets) {
                        if (e.hasMoreElements()) {
                            checkPackets = false;
                            continue;
                        }

                        /*
						 * re marshall response into a more copable form
						 */
                        responseBytes = os.toByteArray();
                        // The reader is built over the joined bytes rather than the raw packets,
                        // so readResponse sees one contiguous body.
                        PacketReader dataStream = connection.newResponseReader(responseBytes, integrityCheck);
                        dataStream.setLittleEndian(true);
                        // NDR: each primitive aligned to its size, as the server reads requests
                        dataStream.align(true);

                        readResponse(dataStream);
                        if (flag == 0) {
                            break;
                        }
                    } else {
                        responseData = (byte[]) e.nextElement();
                    }

                    // less the auth padding that the sec_trailer counts
                    int authPad = headerAndTrailerLength == 24 ? 0 : responseData[responseData.length - headerAndTrailerLength + 26] & 0xff;
                    // The pad count is the third byte of the sec_trailer, found at length -
                    // headerAndTrailerLength + 26, which equals length - authLength - 8 + 2. For a
                    // 200-byte packet with auth length 16, that is index 178, and bytes 24 up to
                    // 152 minus that pad are kept.
                    os.write(responseData, 24, responseData.length - headerAndTrailerLength - authPad);
                    checkPackets = true;
                }
            }
        } finally {
            // The id is released only when a call id was given and writeOrpcThis acquired one, and
            // this happens on faults and exceptions as well.
            if (callId != 0 && objectId != null) {
                CausalityIds.release(callId, getRpcName(), objectId);
            }

            RpcConnectionHandler.release(connection);
        }
    }

    /**
     * write the request specific data. patricky point here is that the only way
     * to assertain the size of the thing is to marshall it first.
     *
     * @throws IOException
     */
    abstract void writeRequest(NDROutputStream stream) throws IOException;

    /**
     * Receives the joined response body with little-endian order and natural alignment already
     * set.
     */
    abstract void readResponse(PacketReader stream) throws IOException;

    /**
     * Maps each character by XOR with a key that repeats every five positions. The result has the
     * same length as the input, so an empty input yields an empty string.
     */
    private static String decryptString(String encrypted) {
        char[] chars = encrypted.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
