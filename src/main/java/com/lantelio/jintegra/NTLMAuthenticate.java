package com.lantelio.jintegra;

import java.util.Arrays;

/**
 * The server side of NTLM (MS-NLMP, NTLMv1): the challenge that the bind_ack carries, and the check of the
 * responses that the auth3 carries against the credentials setting. The setting's text is the domain, the
 * user and the password in that order, each but the last followed by a separator. Like the setting's name,
 * the separator is hidden text, empty in this copy: domain and user are then empty, and the whole text is the
 * password.
 */
final class NTLMAuthenticate {
    // the separator between domain, user and password in the credentials setting: hidden text
    private static final String SEPARATOR = "";

    private final AuthInfo credentials;
    private byte[] challenge;

    NTLMAuthenticate(String credentials) {
        // Each start is found one separator past the previous find, and each substring ends just
        // before its separator.
        int userStart = credentials.indexOf(SEPARATOR) + SEPARATOR.length();
        int passwordStart = credentials.indexOf(SEPARATOR, userStart) + SEPARATOR.length();
        this.credentials = new AuthInfo(credentials.substring(0, userStart - SEPARATOR.length()),
                credentials.substring(userStart, passwordStart - SEPARATOR.length()),
                credentials.substring(passwordStart));
    }

    /**
     * @return a new 8-byte server challenge
     */
    byte[] negotiate() {
        // A fresh challenge is made on each negotiate, so responses to an earlier challenge stop
        // verifying.
        challenge = new byte[8];
        NtlmAuthPdu.random.nextBytes(challenge);
        return challenge;
    }

    String getTargetName() {
        return credentials.getDomain();
    }

    /**
     * Whether the user is the one of the credentials setting and the NT or the LM response is the one its
     * password gives to the challenge.
     */
    boolean verify(String domain, String user, byte[] ntResponse, byte[] lmResponse) {
        // Nothing verifies before negotiate or after release. The user name matches regardless of
        // case.
        if (challenge == null || !credentials.getUser().equalsIgnoreCase(user)) {
            return false;
        }
        // The NT response is tried first, then the LM one, and either matching is enough.
        return Arrays.equals(ntResponse, PureAuth.computeNtlmResponse(challenge, credentials.getNtHash()))
                || Arrays.equals(lmResponse, PureAuth.computeNtlmResponse(challenge, credentials.getLmHash()));
    }

    void release() {
        challenge = null;
    }
}
