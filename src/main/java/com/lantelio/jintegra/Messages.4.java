package com.lantelio.jintegra;

/**
 * Static holder of message strings.
 */
class Messages
{

    static Class resourceClass = null;

    // messages keyed by error code
    public static String _1898L = xorDecode("");
    public static String _1899L = xorDecode("");
    public static String _1900L = xorDecode("");
    public static String _1901L = xorDecode("");
    public static String _1902L = xorDecode("");
    public static String _1903L = xorDecode("");
    public static String _1904L = xorDecode("");
    public static String _1905L = xorDecode("");
    public static String _1906L = xorDecode("");
    public static String _1907L = xorDecode("");
    public static String _1908L = xorDecode("");
    public static String _1909L = xorDecode("");
    public static String _1910L = xorDecode("");
    public static String _1911L = xorDecode("");
    public static String _1912L = xorDecode("");
    public static String _1913L = xorDecode("");

    public static String _6118L = xorDecode("");

    public static String _0X8000FFFFL = xorDecode("");
    public static String _0X80004001L = xorDecode("");
    public static String _0X8007000EL = xorDecode("");
    public static String _0X80070057L = xorDecode("");
    public static String _0X80004002L = xorDecode("");
    public static String _0X80004003L = xorDecode("");
    public static String _0X80070006L = xorDecode("");
    public static String _0X80004004L = xorDecode("");
    public static String _0X80004005L = xorDecode("");
    public static String _0X80070005L = xorDecode("");

    public static String _0X80000001L = xorDecode("");
    public static String _0X80000002L = xorDecode("");
    public static String _0X80000003L = xorDecode("");
    public static String _0X80000004L = xorDecode("");
    public static String _0X80000005L = xorDecode("");
    public static String _0X80000006L = xorDecode("");
    public static String _0X80000007L = xorDecode("");
    public static String _0X80000008L = xorDecode("");
    public static String _0X80000009L = xorDecode("");
    public static String _0X8000000AL = xorDecode("");

    public static String _0X80004006L = xorDecode("");
    public static String _0X80004007L = xorDecode("");
    public static String _0X80004008L = xorDecode("");
    public static String _0X80004009L = xorDecode("");
    public static String _0X8000400AL = xorDecode("");
    public static String _0X8000400BL = xorDecode("");
    public static String _0X8000400CL = xorDecode("");
    public static String _0X8000400DL = xorDecode("");
    public static String _0X8000400EL = xorDecode("");
    public static String _0X8000400FL = xorDecode("");
    public static String _0X80004010L = xorDecode("");
    public static String _0X80004011L = xorDecode("");
    public static String _0X80004012L = xorDecode("");
    public static String _0X80004013L = xorDecode("");
    public static String _0X80004014L = xorDecode("");
    public static String _0X80004015L = xorDecode("");
    public static String _0X80004016L = xorDecode("");
    public static String _0X80004017L = xorDecode("");
    public static String _0X80004018L = xorDecode("");
    public static String _0X80004019L = xorDecode("");
    public static String _0X8000401AL = xorDecode("");
    public static String _0X8000401BL = xorDecode("");
    public static String _0X8000401CL = xorDecode("");
    public static String _0X8000401DL = xorDecode("");
    public static String _0X8000401EL = xorDecode("");
    public static String _0X8000401FL = xorDecode("");
    public static String _0X80004020L = xorDecode("");
    public static String _0X80004021L = xorDecode("");

    public static String _0X80040000L = xorDecode("");
    public static String _0X80040001L = xorDecode("");
    public static String _0X80040002L = xorDecode("");
    public static String _0X80040003L = xorDecode("");
    public static String _0X80040004L = xorDecode("");
    public static String _0X80040005L = xorDecode("");
    public static String _0X80040006L = xorDecode("");
    public static String _0X80040007L = xorDecode("");
    public static String _0X80040008L = xorDecode("");
    public static String _0X80040009L = xorDecode("");
    public static String _0X8004000AL = xorDecode("");
    public static String _0X8004000BL = xorDecode("");
    public static String _0X8004000CL = xorDecode("");
    public static String _0X8004000DL = xorDecode("");
    public static String _0X8004000EL = xorDecode("");
    public static String _0X8004000FL = xorDecode("");
    public static String _0X80040010L = xorDecode("");
    public static String _0X80040011L = xorDecode("");
    public static String _0X80040012L = xorDecode("");

    public static String _0X80040064L = xorDecode("");
    public static String _0X80040065L = xorDecode("");
    public static String _0X80040066L = xorDecode("");
    public static String _0X80040067L = xorDecode("");
    public static String _0X80040068L = xorDecode("");
    public static String _0X80040069L = xorDecode("");
    public static String _0X8004006AL = xorDecode("");
    public static String _0X8004006BL = xorDecode("");
    public static String _0X8004006CL = xorDecode("");
    public static String _0X8004006DL = xorDecode("");
    public static String _0X80040110L = xorDecode("");
    public static String _0X80040111L = xorDecode("");
    public static String _0X80040140L = xorDecode("");
    public static String _0X80040150L = xorDecode("");
    public static String _0X80040151L = xorDecode("");
    public static String _0X80040152L = xorDecode("");
    public static String _0X80040153L = xorDecode("");
    public static String _0X80040154L = xorDecode("");
    public static String _0X80040155L = xorDecode("");
    public static String _0X80040170L = xorDecode("");
    public static String _0X80040180L = xorDecode("");
    public static String _0X80040181L = xorDecode("");
    public static String _0X800401A0L = xorDecode("");
    public static String _0X800401A1L = xorDecode("");
    public static String _0X800401C0L = xorDecode("");
    public static String _0X800401C1L = xorDecode("");
    public static String _0X800401C2L = xorDecode("");
}
