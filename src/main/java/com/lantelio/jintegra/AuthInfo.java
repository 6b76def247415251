package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The credentials calls are made with: domain, user and the password's NT and LM hashes (MS-NLMP 3.3.1,
 * NTOWFv1 and LMOWFv1). For each thread that runs an incoming call it also holds who made the call.
 */
public class AuthInfo {
    // the text the LM hash encrypts (MS-NLMP 3.3.1)
    private static final byte[] LM_MAGIC = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);

    private static final ThreadLocal callerCredentials = new ThreadLocal();

    private final String domain;
    private final String user;
    private final byte[] ntHash = new byte[16];
    private final byte[] lmHash = new byte[16];

    public AuthInfo(String domain, String user, String password) {
        this.domain = domain;
        this.user = user;
        // The NT hash is the MD4 of the password as UTF-16LE, 16 bytes.
        byte[] unicode = password.getBytes(StandardCharsets.UTF_16LE);
        MD4Digest md4 = new MD4Digest();
        md4.update(unicode, 0, unicode.length);
        md4.doFinal(ntHash, 0);
        // Upper-cased and cut or zero-padded to 14 bytes; characters outside ISO-8859-1 become
        // '?'.
        byte[] oem = Arrays.copyOf(password.toUpperCase().getBytes(StandardCharsets.ISO_8859_1), 14);
        // Each 7-byte half of those 14 bytes keys one encryption of LM_MAGIC, giving 8 bytes of
        // the hash.
        System.arraycopy(PureAuth.encryptWithKey(LM_MAGIC, oem, 0), 0, lmHash, 0, 8);
        System.arraycopy(PureAuth.encryptWithKey(LM_MAGIC, oem, 7), 0, lmHash, 8, 8);
    }

    String getDomain() {
        return domain;
    }

    String getUser() {
        return user;
    }

    byte[] getNtHash() {
        // The array itself, not a copy, so writes to it change these credentials.
        return ntHash;
    }

    byte[] getLmHash() {
        return lmHash;
    }

    /**
     * What these credentials ask of the authentication beyond domain, user and password: nothing.
     */
    int getFlags() {
        return 0;
    }

    static String getWorkstationName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // The name is empty when the local host cannot be resolved.
            return "";
        }
    }

    /**
     * Who made the incoming call that the current thread runs, or null.
     */
    public static CallerCredentials getCallerCredentials() {
        return (CallerCredentials) callerCredentials.get();
    }

    static void setCallerCredentials(CallerCredentials credentials) {
        // Per thread: set it on the thread that runs the call.
        callerCredentials.set(credentials);
    }

    public boolean equals(Object o) {
        if (!(o instanceof AuthInfo)) {
            return false;
        }
        AuthInfo other = (AuthInfo) o;
        return domain.equals(other.domain) && user.equals(other.user) && Arrays.equals(ntHash, other.ntHash);
    }

    public int hashCode() {
        // Built from fields that equals also compares, so equal credentials hash alike; the domain
        // is left out.
        return user.hashCode() ^ Arrays.hashCode(ntHash);
    }
}
