/*
 * Carries one decoded DCOM request from the transport to a worker and produces its reply. dispatch
 * hands the request to the executor with a context taken from the target object's thread context
 * or from the causality id; the executor later calls execute, which runs handle. handle sends
 * calls on the process IPID to the export table's QueryInterface, AddRef and Release handlers, and
 * calls on every other IPID to the object found in OxidTable. It then puts an ORPCTHAT in front of
 * the marshalled result and sends it in fragments, or sends a fault if something fails. The
 * causality id is set for the duration of handle and cleared at its end.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

/**
 * Holds all the information necessary to service an incoming DCOM request.
 */

final class IncomingRequest
		implements
			Executable {
    private com.lantelio.jintegra.ServerPduHandler responder;

    private com.lantelio.jintegra.OxidTable exportTable;

    /**
     * Positioned at the request body; the handlers read the method arguments from it, and
     * readAuthTrailer then reads whatever remains.
     */
    private PacketReader input;

    /**
     * Receives the marshalled result; handle later replaces it with a stream holding the ORPCTHAT
     * followed by that result.
     */
    private com.lantelio.jintegra.NDROutputStream output;

    private int methodNumber;

    private long requestId;

    private int presContextId;

    private Uuid ipid;

    private Uuid causalityId;

    /**
     * Non-zero means the request carries an authentication trailer, which handle must read to get
     * the auth context id for the reply.
     */
    private int authLength;

    /**
     * The authorization credentials information
     */

    CallerCredentials credentials;

    /**
     * Constructs a new IncomingRequest instance.
     * 
     * @param table the export table on which to call.
     * @param responder the responder
     * @param input the input stream
     * @param out the output stream
     * @param methodNumber the method number
     * @param requestId the request ID
     * @param presContextId the presentation context id
     * @param ipid the IPID
     * @param causalityId causality ID
     * @param authLength the auth_length of the request
     * @param credentials Credentials to be used.
     */

    IncomingRequest(OxidTable table, ServerPduHandler responder,
            PacketReader input, NDROutputStream out, int methodNumber,
            long requestId, int presContextId, Uuid ipid, Uuid causalityId,
            int authLength, CallerCredentials credentials) {
        this.responder = responder;
        this.exportTable = table;
        this.input = input;
        this.output = out;
        this.methodNumber = methodNumber;
        this.requestId = requestId;
        this.presContextId = presContextId;
        this.ipid = ipid;
        this.causalityId = causalityId;
        this.authLength = authLength;
        this.credentials = credentials;
    }

    /**
     * Constructs a new IncomingRequest instance.
     */

    private IncomingRequest() {
        super();
    }

    public void execute() {
        handle();
    }

    /**
     * Read once when the class loads; in dispatch it decides whether requests are scheduled by the
     * target object's thread context or by causality id.
     */
    private static boolean useThreadContext = DebugSettings.isThreadContextEnabled();

    private void handle() {
        try {
            output.setLittleEndian(true);
            // Stays null for calls on the process IPID and is written into the ORPCTHAT, so only
            // dispatched object calls can report an AutomationException there.
            AutomationException e = null;

            if (ipid == null) {
                Log.log(Log.LEVEL_ERROR, Messages.RECEIVED_A_REQUEST_WITH_NO_IPID);
                throw new OffsetIOException(0x80010013L);
            }
            CausalityIds.setCurrent(causalityId);

            Log.log(Log.LEVEL_DEBUG, unscramble("") + ipid + unscramble("") + methodNumber);

            // The process UUID serves as the IPID of the exporter itself: method numbers 3 to 5 go
            // to the export table's handlers, and any other number is rejected with a fault.
            if (ipid.equals(OxidTable.getProcessUuid())) {
                switch (methodNumber) {
                    case 3 :
                        exportTable.handleQueryInterface(input, output);
                        break;
                    case 4 :
                        exportTable.handleRemAddRef(input, output);
                        break;
                    case 5 :
                        exportTable.handleRemRelease(input, output);
                        break;
                    default :
                        Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, Integer
                                .toString(methodNumber)));
                        throw new OffsetIOException(0x000006d1);
                }
            }

            else {
                com.lantelio.jintegra.ObjectEntry target = OxidTable
                        .getByUuid(ipid);

                if (target == null) {
                    Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, ipid, Integer
                            .toString(methodNumber)));
                    Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.OBJECT_EXPORTER_IPID_IS, OxidTable.getProcessUuid()));
                    throw new OffsetIOException(0x80010013L);
                }
                e = target.dispatchCall(input, output, ipid, methodNumber);
            }

            // The trailer is read only after dispatch has consumed the arguments in front of it;
            // when authLength is 0 the reply uses auth context id 0.
            long authContextId = 0;
            if (authLength != 0)
                authContextId = readAuthTrailer(input);
            // The body was marshalled first, so it is saved and replayed after the ORPCTHAT, which
            // puts the header in front of it.
            byte[] result = output.getBuffer();
            output = output.copyStream();
            output.setLittleEndian(true);
            ServerPduHandler.writeOrpcThat(output, e);
            output.writeBytes(result, 0, result.length, null);
            responder.sendFragments(output, requestId, presContextId, authContextId);
        } catch (OffsetIOException e) {
            responder.sendFault(e, requestId, presContextId);
        } catch (IOException e) {
            Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, e));
            // the caller gets a fault (E_UNEXPECTED) rather than no answer
            responder.sendFault(new OffsetIOException(0x8000FFFFL), requestId, presContextId);
        } finally {
            // Runs on success and on failure alike, so the causality id set for this request does
            // not stay current afterwards.
            CausalityIds.clear();
        }
    }

    /**
     * Reads the authentication trailer from the input stream.
     * 
     * @param in The packet reader, at correct position.
     * @return The auth context id of the trailer, or 0 if there is no
     *         trailer.
     */

    long readAuthTrailer(PacketReader in) throws IOException {
        in.beginStruct(unscramble(""));
        // The trailer is the last 24 bytes: auth type, three more bytes, a 4-byte context id and a
        // 16-byte signature. For example, 40 remaining bytes means 16 are skipped first; fewer
        // than 24 means there is no trailer.
        int signatureOffset = in.remaining() - 24;
        if (signatureOffset >= 0) {
            in.readFully(new byte[signatureOffset], unscramble(""));
            int authType = in.readUnsignedByte(unscramble(""), unscramble(""));
            // A different auth type is only logged; the context id is still read and returned.
            if (authType != 0x0a)
                Log.logError(Messages.translate(Messages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, authType));
            in.readUnsignedByte(unscramble(""), unscramble(""));
            in.readUnsignedByte(unscramble(""), unscramble(""));
            in.readUnsignedByte(unscramble(""), unscramble(""));
            long authContextId = in.readUnsignedInt(unscramble(""), unscramble(""));
            in.readFully(new byte[16], unscramble(""));
            in.endStruct();
            return authContextId;
        } else
            return 0;
    }

    static void dispatch(IncomingRequest req) {
        Object context = null;

        // A request for an IPID that is not exported falls back to its causality id as the
        // context.
        if (useThreadContext) {
            ObjectProxy objectProxy = OxidTable.getByUuid(req.ipid);
            if (objectProxy == null)
                context = req.causalityId;
            else
                context = objectProxy.getThreadContext();
        } else
            context = req.causalityId;

        Log.logDebug(unscramble("") + context);

        // If the executor refuses the request, the caller gets a fault instead of no reply; a
        // failure while sending that fault is only logged.
        if (!Dispatch.getExecutor().executeOnce(req, context,
                req.credentials)) {
            try {
                req.responder.sendFault(new OffsetIOException(
                        0x80010001L), req.requestId, req.presContextId);
            } catch (Throwable t) {
                Log.logError(Messages.translate(Messages.EXCEPTION_REJECTING_CALL, t));
            }
        }
    }

    /**
     * Restores a scrambled string literal.
     */

    private static String unscramble(String s) {
        // Each character is XORed with a key that cycles every five positions, so applying the
        // method twice gives back its input.
        char[] chars = s.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0 :
                    key = 16;
                    break;
                case 1 :
                    key = 36;
                    break;
                case 2 :
                    key = 74;
                    break;
                case 3 :
                    key = 11;
                    break;
                default :
                    key = 75;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars);
    }

}
