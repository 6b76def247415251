package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The client side of an authentication exchange on an RPC connection, in three legs: the request written in
 * the bind, the server's challenge read from the bind_ack, and the response written in the auth3.
 */
abstract class AuthBase {
    // the signature that opens each NTLM message, followed by a NUL (MS-NLMP 2.2.1)
    static final String NTLM_SIGNATURE = "NTLMSSP";

    // the authentication of the connection that the current thread calls through
    private static final ThreadLocal current = new ThreadLocal();

    private boolean challengeRead;

    abstract void readFrom(PacketReader in) throws IOException;

    abstract void writeAuthRequest(NDROutputStream out) throws IOException;

    abstract void writeAuthResponse(NDROutputStream out) throws IOException;

    abstract void release();

    abstract AuthInfo getAuthInfo();

    abstract int getAuthInfoFlags();

    /**
     * Writes this side's next message: the request, or the response once the challenge is read.
     */
    final void write(NDROutputStream out) throws IOException {
        // The request goes in the bind and the response in the auth3; which one is written depends
        // only on whether read has run.
        if (challengeRead) {
            writeAuthResponse(out);
        } else {
            writeAuthRequest(out);
        }
    }

    final void read(PacketReader in) throws IOException {
        readFrom(in);
        // Set after readFrom, so a challenge that fails to parse leaves the next write a request.
        challengeRead = true;
    }

    /**
     * The authentication level of the connections this authenticates (RPC_C_AUTHN_LEVEL_CONNECT).
     */
    int getLevel() {
        return 2;
    }

    static AuthBase current() {
        // Null on a thread that never called setCurrent.
        return (AuthBase) current.get();
    }

    static void setCurrent(AuthBase auth) {
        current.set(auth);
    }

    /**
     * The authentication of a connection made with these credentials: NTLM computed from their password
     * hashes; without credentials, in native mode the native authentication of the logged-in user when its
     * library loads, else none.
     */
    static AuthBase create(AuthInfo authInfo) {
        // Explicit credentials always win; native authentication needs both native mode and its
        // library.
        if (authInfo != null) {
            return new PureAuth(authInfo);
        }
        if (Dispatch.isNativeMode() && NativeAuth.loadNativeLibrary()) {
            return new NativeAuth();
        }
        // Without either, the connection goes unauthenticated.
        return new NullAuth();
    }
}
