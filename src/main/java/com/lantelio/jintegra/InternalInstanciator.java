package com.lantelio.jintegra;

/**
 * Hands the PDU classes the table of DCE/RPC constants, whatever key they ask with.
 */
final class InternalInstanciator implements IRpcCommonHeader {
    /**
     * Laid out by the indexes IRpcCommonHeader lists: 9 to 20 are unused zeros, and 21 is the
     * header length 16.
     */
    private static final int[] values = {0, 2, 3, 11, 12, 13, 14, 15, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        16, 5, 0, 0x01, 0x02, 0x03, 0x80};

    private static final InternalInstanciator instance = new InternalInstanciator();

    static Object getObj(Object key) {
        return instance;
    }

    public int getValue(int index) {
        return values[index];
    }
}
