package com.lantelio.jintegra;

/** A marker of the RPC classes; it has no members. */
interface D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {
}
