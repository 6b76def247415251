package com.lantelio.jintegra;

/**
 * The DCE/RPC constants the PDU classes read by index (C706 chapter 12, MS-RPCE 2.2.2):
 * 0-8 the packet types request 0, response 2, fault 3, bind 11, bind_ack 12, bind_nak 13, alter_context 14,
 * alter_context_resp 15 and auth3 16; 21 the common header length 16; 22 and 23 the version 5.0;
 * 24 PFC_FIRST_FRAG, 25 PFC_LAST_FRAG, 26 both, 27 PFC_OBJECT_UUID.
 */
interface IRpcCommonHeader {
    /**
     * Takes one of the indexes listed above; 9 to 20 name no constant.
     */
    int getValue(int index);
}
