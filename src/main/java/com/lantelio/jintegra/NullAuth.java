package com.lantelio.jintegra;

/**
 * No authentication: nothing is written or read, and calls go at RPC_C_AUTHN_LEVEL_NONE.
 */
final class NullAuth extends AuthBase {
    void readFrom(PacketReader in) {
    }

    void writeAuthRequest(NDROutputStream out) {
    }

    void writeAuthResponse(NDROutputStream out) {
    }

    void release() {
    }

    AuthInfo getAuthInfo() {
        return null;
    }

    int getAuthInfoFlags() {
        return 0;
    }

    int getLevel() {
        // 1 is RPC_C_AUTHN_LEVEL_NONE. RpcConnectionHandler skips the auth3 leg for this class.
        return 1;
    }
}
