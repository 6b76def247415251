// Stand-in: the base of a repackaged outside hash class under an obfuscated name.
package com.dorrotor.license.Acme.Crypto;

public abstract class Decoder {
    public abstract void update(String text);
}
