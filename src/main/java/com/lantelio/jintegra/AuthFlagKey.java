package com.lantelio.jintegra;

/** A key the PDU classes ask for the RPC constants with; it has no members. */
final class AuthFlagKey {
}
