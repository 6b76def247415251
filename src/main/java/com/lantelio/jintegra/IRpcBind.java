package com.lantelio.jintegra;

/** A marker of the RPC classes; it has no members. */
interface IRpcBind {
}
