/*
 * Supplies message text as public static String fields, each set at class load by xorDecode and
 * then replaced with whatever a Translate implementation returns for it. Java runs static
 * initializers in written order: all the String fields, then resourceClass and translatorImpl,
 * then the translator lookup through Manager, then the static block. That block walks the declared
 * fields by reflection and passes each String's name and current value to the translator. The
 * translate overloads fill {n} placeholders through MessageFormat. loadClass lets initializer
 * expressions load a class by name without a checked exception.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.DefaultTranslate;
import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * System resource strings
 */
class Messages
{
  /**
   * Each field here gets its value in two steps. First, xorDecode runs on the literal when this
   * initializer executes. Then the static block may swap in the translator's text. The loop passes
   * the field's name as the key, so the exact spelling of a name such as _1218L, leading
   * underscore and trailing L included, decides which text it receives. Renaming a field changes
   * its key.
   */
  public static String _1218L = xorDecode("");
  public static String _1219L = xorDecode("");
  public static String _1220L = xorDecode("");
  public static String _1221L = xorDecode("");
  public static String _1222L = xorDecode("");
  public static String _1223L = xorDecode("");
  public static String _1225L = xorDecode("");
  public static String _1226L = xorDecode("");
  public static String _1228L = xorDecode("");
  public static String _1229L = xorDecode("");
  public static String _1230L = xorDecode("");
  public static String _1231L = xorDecode("");
  public static String _1232L = xorDecode("");
  public static String _1233L = xorDecode("");
  public static String _1234L = xorDecode("");
  public static String _1235L = xorDecode("");
  public static String _1236L = xorDecode("");
  public static String _1237L = xorDecode("");
  public static String _1238L = xorDecode("");
  public static String _1239L = xorDecode("");
  public static String _1240L = xorDecode("");
  public static String _1241L = xorDecode("");
  public static String _1242L = xorDecode("");
  public static String _1243L = xorDecode("");
  public static String _1244L = xorDecode("");
  public static String _1245L = xorDecode("");
  /**
   * These fields are public but belong to a package-private class, so only code in
   * com.lantelio.jintegra can name them directly. They are not final. A write after class
   * initialization replaces the text for every later reader and is not passed through the
   * translator again.
   */
  public static String _1300L = xorDecode("");
  public static String _1301L = xorDecode("");
  public static String _1302L = xorDecode("");
  public static String _1303L = xorDecode("");
  public static String _1304L = xorDecode("");
  public static String _1305L = xorDecode("");
  public static String _1306L = xorDecode("");
  public static String _1307L = xorDecode("");
  public static String _1308L = xorDecode("");
  public static String _1309L = xorDecode("");
  public static String _1310L = xorDecode("");
  public static String _1311L = xorDecode("");
  public static String _1312L = xorDecode("");
  public static String _1313L = xorDecode("");
  public static String _1314L = xorDecode("");
  public static String _1315L = xorDecode("");
  public static String _1316L = xorDecode("");
  public static String _1317L = xorDecode("");
  public static String _1318L = xorDecode("");
  public static String _1319L = xorDecode("");
  public static String _1320L = xorDecode("");
  public static String _1321L = xorDecode("");
  public static String _1322L = xorDecode("");
  public static String _1323L = xorDecode("");
  public static String _1324L = xorDecode("");
  public static String _1325L = xorDecode("");
  public static String _1326L = xorDecode("");
  public static String _1327L = xorDecode("");
  public static String _1328L = xorDecode("");
  public static String _1329L = xorDecode("");
  public static String _1330L = xorDecode("");
  public static String _1331L = xorDecode("");
  public static String _1332L = xorDecode("");
  public static String _1333L = xorDecode("");
  public static String _1334L = xorDecode("");
  public static String _1335L = xorDecode("");
  public static String _1336L = xorDecode("");
  public static String _1337L = xorDecode("");
  public static String _1338L = xorDecode("");
  public static String _1340L = xorDecode("");
  public static String _1341L = xorDecode("");
  public static String _1342L = xorDecode("");
  public static String _1343L = xorDecode("");
  public static String _1344L = xorDecode("");
  public static String _1345L = xorDecode("");
  public static String _1346L = xorDecode("");
  public static String _1347L = xorDecode("");
  public static String _1348L = xorDecode("");
  public static String _1349L = xorDecode("");

    /**
     * The encodedString prefix only becomes part of the translator key. At runtime these fields
     * hold xorDecode's result, possibly replaced by translated text, exactly like the numbered
     * fields above.
     */
    public static String encodedString1350 = xorDecode("");
    public static String encodedString1351 = xorDecode("");
    public static String encodedString1352 = xorDecode("");
    public static String encodedString1353 = xorDecode("");
    public static String encodedString1354 = xorDecode("");
    public static String encodedString1355 = xorDecode("");
    public static String encodedString1356 = xorDecode("");
    public static String encodedString1357 = xorDecode("");
    public static String encodedString1358 = xorDecode("");
    public static String encodedString1359 = xorDecode("");
    public static String encodedString1360 = xorDecode("");
    public static String encodedString1361 = xorDecode("");
    public static String encodedString1362 = xorDecode("");
    public static String encodedString1363 = xorDecode("");
    public static String encodedString1364 = xorDecode("");
    public static String encodedString1365 = xorDecode("");
    public static String encodedString1366 = xorDecode("");
    public static String encodedString1367 = xorDecode("");
    public static String encodedString1368 = xorDecode("");
    public static String encodedString1369 = xorDecode("");
    public static String encodedString1370 = xorDecode("");
    public static String encodedString1371 = xorDecode("");
    public static String encodedString1372 = xorDecode("");
    public static String encodedString1373 = xorDecode("");
    public static String encodedString1374 = xorDecode("");
    public static String encodedString1375 = xorDecode("");
    public static String encodedString1376 = xorDecode("");
    public static String encodedString1377 = xorDecode("");
    public static String encodedString1378 = xorDecode("");
    public static String encodedString1379 = xorDecode("");
    public static String encodedString1380 = xorDecode("");
    public static String encodedString1381 = xorDecode("");
    public static String encodedString1382 = xorDecode("");
    public static String encodedString1383 = xorDecode("");
    public static String encodedString1384 = xorDecode("");
    public static String encodedString1385 = xorDecode("");
    public static String encodedString1386 = xorDecode("");
    public static String encodedString1387 = xorDecode("");
    public static String encodedString1388 = xorDecode("");
    public static String encodedString1389 = xorDecode("");
    public static String encodedString1390 = xorDecode("");
    public static String encodedString1391 = xorDecode("");
    public static String encodedString1392 = xorDecode("");
    public static String encodedString1393 = xorDecode("");
    public static String encodedString1394 = xorDecode("");
    public static String encodedString1395 = xorDecode("");

    /**
     * A lone field goes through the same decode-then-translate steps as its neighbours. Nothing in
     * this class relates it to the fields around it, and the blank lines have no effect.
     */
    public static String encodedString1459 = xorDecode("");

    public static String encodedString1460 = xorDecode("");

    /**
     * This run is handled one field at a time like the others. The loop finds fields by
     * reflection, so adding a field anywhere above the static block is enough for it to take part
     * in translation, with no list to update.
     */
    public static String encodedString1700 = xorDecode("");
    public static String encodedString1701 = xorDecode("");
    public static String encodedString1702 = xorDecode("");
    public static String encodedString1703 = xorDecode("");
    public static String encodedString1704 = xorDecode("");
    public static String encodedString1705 = xorDecode("");
    public static String encodedString1706 = xorDecode("");
    public static String encodedString1707 = xorDecode("");
    public static String encodedString1708 = xorDecode("");
    public static String encodedString1709 = xorDecode("");
    public static String encodedString1710 = xorDecode("");
    public static String encodedString1711 = xorDecode("");
    public static String encodedString1712 = xorDecode("");
    public static String encodedString1713 = xorDecode("");
    public static String encodedString1714 = xorDecode("");
    public static String encodedString1715 = xorDecode("");
    public static String encodedString1716 = xorDecode("");
    public static String encodedString1717 = xorDecode("");
    public static String encodedString1718 = xorDecode("");
    public static String encodedString1719 = xorDecode("");
    public static String encodedString1720 = xorDecode("");
    public static String encodedString1721 = xorDecode("");
    public static String encodedString1722 = xorDecode("");
    public static String encodedString1723 = xorDecode("");
    public static String encodedString1724 = xorDecode("");
    public static String encodedString1725 = xorDecode("");
    public static String encodedString1726 = xorDecode("");
    public static String encodedString1727 = xorDecode("");
    public static String encodedString1728 = xorDecode("");
    public static String encodedString1730 = xorDecode("");

    /**
     * If one of these values is later passed to a translate overload, MessageFormat rules apply to
     * it. {0}, {1} and so on are replaced by arguments, and a lone apostrophe starts a quoted run.
     * For example, in can't {0} the placeholder is printed as plain text, while can''t {0} prints
     * can't followed by the argument.
     */
    public static String message1732 = xorDecode("");

    public static String message1733 = xorDecode("");

    public static String message1734 = xorDecode("");

    public static String message1735 = xorDecode("");

    public static String message1736 = xorDecode("" );

    public static String message1737 = xorDecode("");

    
    public static String message1739 = xorDecode("");

    public static String message1740 = xorDecode("");

    public static String message1741 = xorDecode("");

    public static String message1742 = xorDecode("");

    public static String message1743 = xorDecode("");

    public static String message1744 = xorDecode( "");
    
    public static String message1745 = xorDecode("");

    public static String message1746 = xorDecode("");

    public static String message1747 = xorDecode("");

    public static String message1748 = xorDecode("");

    public static String message1749 = xorDecode("");

    public static String message1750 = xorDecode("");
    
    public static String message1751 = xorDecode("");

    public static String message1752 = xorDecode("");

    public static String message1753 = xorDecode("");

    public static String message1754 = xorDecode("");

    public static String message1755 = xorDecode("");

    public static String message1756 = xorDecode("");
    
    public static String message1757 = xorDecode("");

    public static String message1758 = xorDecode("");

    public static String message1759 = xorDecode("");

    public static String message1760 = xorDecode("");

    public static String message1761 = xorDecode("");

    public static String message1762 = xorDecode("");
    
    public static String message1763 = xorDecode("");

    public static String message1764 = xorDecode("");

    public static String message1765 = xorDecode("");

    public static String message1766 = xorDecode("");

    public static String message1767 = xorDecode("");

    public static String message1768 = xorDecode("");
    
    public static String message1769 = xorDecode("");

    public static String message1770 = xorDecode("");

    public static String message1771 = xorDecode("");

    public static String message1772 = xorDecode("");

    public static String message1773 = xorDecode("");

    public static String message1774 = xorDecode("");
    
    public static String message1775 = xorDecode("");

 
    /**
     * The extra spaces inside the parentheses are only layout; the call still receives the same
     * single literal.
     */
    public static String message1777 = xorDecode(""      );

    public static String message1778 = xorDecode(""    );

    public static String message1779 = xorDecode("" );

    public static String message1780 = xorDecode(""   );

    public static String message1781 = xorDecode(""          );

    public static String message1782 = xorDecode(""   );

    
    public static String message1783 = xorDecode(""   );

    public static String message1784 = xorDecode(""    );

    public static String message1785 = xorDecode(""     );

    public static String message1786 = xorDecode(""        );

    public static String message1787 = xorDecode("");

    public static String message1788 = xorDecode(""         );

    
    public static String message1789 = xorDecode(""     );

    public static String message1790 = xorDecode("");

    public static String message1791 = xorDecode("");

    public static String message1792 = xorDecode("");

    public static String message1793 = xorDecode("");

    public static String message1794 = xorDecode("");

    
    public static String message1795 = xorDecode("");

    public static String message1796 = xorDecode("");

    public static String message1797 = xorDecode("");

    public static String message1798 = xorDecode("");

    public static String message1799 = xorDecode("");

    public static String message1800 = xorDecode("");

    
    public static String message1801 = xorDecode("");

    public static String message1802 = xorDecode("");

    public static String message1803 = xorDecode("");

    public static String message1804 = xorDecode("");

    public static String message1805 = xorDecode("");

    public static String message1806 = xorDecode("");

    
    public static String message1807 = xorDecode("");

    public static String message1808 = xorDecode("");

    public static String message1809 = xorDecode("");

    public static String message1810 = xorDecode("");

    public static String message1811 = xorDecode("");

    public static String message1812 = xorDecode("");

    
    public static String message1813 = xorDecode("");

    public static String message1814 = xorDecode("");

    public static String message1815 = xorDecode("");

    public static String message1816 = xorDecode("");

    public static String message1817 = xorDecode("");

    public static String message1818 = xorDecode("");

    
    public static String message1819 = xorDecode("");

    public static String message1820 = xorDecode("");

    public static String message1821 = xorDecode("");

    public static String message1822 = xorDecode("");

    public static String message1823 = xorDecode("");

    public static String message1824 = xorDecode("");

    
    public static String message1825 = xorDecode("");

    public static String message1826 = xorDecode("");

    public static String message1827 = xorDecode("");

    public static String message1828 = xorDecode("");

    public static String message1829 = xorDecode("");

    public static String message1830 = xorDecode("");

    
    public static String message1831 = xorDecode("");

    public static String message1832 = xorDecode("");

    // messages keyed by error code
    public static String _1898L = xorDecode("");
    /**
     * The key seen by the translator is the whole field name, such as _1899L. The digits are text
     * inside the name, not a number the code ever parses.
     */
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

    /**
     * This field is set and translated the same way; sitting on its own between groups has no
     * effect on lookup.
     */
    public static String _6118L = xorDecode("");

    /**
     * These names spell a hexadecimal value in upper case between _0X and L. The static block
     * hands the name over as text, never as a number, so the translator sees exactly this
     * spelling.
     */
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

    /**
     * As elsewhere, the digits in these names are never parsed or compared by this class. Grouping
     * them by prefix only helps readers.
     */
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

    /**
     * Contiguous runs like this one are just separate fields. The class has no range or array that
     * would let code step from one code to the next.
     */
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

    /**
     * Fields whose names jump between values, such as 6D to 110, behave no differently. Each is
     * looked up only by its own full name.
     */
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

  public static String _0X800401C3L = xorDecode("");
  public static String _0X800401C4L = xorDecode("");
  public static String _0X800401C5L = xorDecode("");
  public static String _0X800401D0L = xorDecode("");
  public static String _0X800401D1L = xorDecode("");
  public static String _0X800401D2L = xorDecode("");
  public static String _0X800401D3L = xorDecode("");
  public static String _0X800401D4L = xorDecode("");
  public static String _0X800401E0L = xorDecode("");
  public static String _0X800401E1L = xorDecode("");
  public static String _0X800401E2L = xorDecode("");
  public static String _0X800401E3L = xorDecode("");
  public static String _0X800401E4L = xorDecode("");
  public static String _0X800401E5L = xorDecode("");
  public static String _0X800401E6L = xorDecode("");
  public static String _0X800401E7L = xorDecode("");
  public static String _0X800401E8L = xorDecode("");
  public static String _0X800401E9L = xorDecode("");
  public static String _0X800401EAL = xorDecode("");
  public static String _0X800401EBL = xorDecode("");
  public static String _0X800401ECL = xorDecode("");
  public static String _0X800401EDL = xorDecode("");
  public static String _0X800401EEL = xorDecode("");
  public static String _0X800401EFL = xorDecode("");
  public static String _0X800401F0L = xorDecode("");
  public static String _0X800401F1L = xorDecode("");
  public static String _0X800401F2L = xorDecode("");
  public static String _0X800401F3L = xorDecode("");
  public static String _0X800401F4L = xorDecode("");
  public static String _0X800401F5L = xorDecode("");
  public static String _0X800401F6L = xorDecode("");
  public static String _0X800401F7L = xorDecode("");
  public static String _0X800401F8L = xorDecode("");
  public static String _0X800401F9L = xorDecode("");
  public static String _0X800401FAL = xorDecode("");
  public static String _0X800401FBL = xorDecode("");
  public static String _0X800401FCL = xorDecode("");
  public static String _0X800401FDL = xorDecode("");
  public static String _0X800401FEL = xorDecode("");
  public static String _0X800401FFL = xorDecode("");
  /**
   * Names beginning _0X0004 rather than _0X8004 are handled identically. The loop makes no
   * distinction by the leading digits of a name.
   */
  public static String _0X00040000L = xorDecode("");
  public static String _0X00040001L = xorDecode("");
  public static String _0X00040002L = xorDecode("");
  public static String _0X00040100L = xorDecode("");
  public static String _0X00040101L = xorDecode("");
  public static String _0X00040102L = xorDecode("");
  public static String _0X00040130L = xorDecode("");
  public static String _0X00040140L = xorDecode("");
  public static String _0X00040170L = xorDecode("");
  public static String _0X00040171L = xorDecode("");
  public static String _0X00040172L = xorDecode("");
  public static String _0X00040180L = xorDecode("");
  public static String _0X00040181L = xorDecode("");
  public static String _0X00040182L = xorDecode("");
  public static String _0X000401A0L = xorDecode("");
  public static String _0X000401C0L = xorDecode("");
  public static String _0X000401E2L = xorDecode("");
  public static String _0X000401E4L = xorDecode("");
  public static String _0X000401E5L = xorDecode("");
  public static String _0X000401E6L = xorDecode("");
  public static String _0X000401E7L = xorDecode("");
  public static String _0X80080001L = xorDecode("");
  public static String _0X80080002L = xorDecode("");
  public static String _0X80080003L = xorDecode("");
  public static String _0X80080004L = xorDecode("");
  public static String _0X80080005L = xorDecode("");
  public static String _0X80080006L = xorDecode("");
  public static String _0X80080007L = xorDecode("");
  public static String _0X80080008L = xorDecode("");
  public static String _0X80080009L = xorDecode("");
  public static String _0X80080010L = xorDecode("");
  public static String _0X80080011L = xorDecode("");
  /**
   * This field keeps the _0X0008 spelling inside a run of _0X8008 names. Since the name is the
   * key, that spelling, not its position in the run, decides what the translator is asked for.
   */
  public static String _0X00080012L = xorDecode("");
  public static String _0X80020001L = xorDecode("");
  public static String _0X80020003L = xorDecode("");
  public static String _0X80020004L = xorDecode("");
  public static String _0X80020005L = xorDecode("");
  public static String _0X80020006L = xorDecode("");
  public static String _0X80020007L = xorDecode("");
  public static String _0X80020008L = xorDecode("");
  public static String _0X80020009L = xorDecode("");
  public static String _0X8002000AL = xorDecode("");
  public static String _0X8002000BL = xorDecode("");
  public static String _0X8002000CL = xorDecode("");
  public static String _0X8002000DL = xorDecode("");
  public static String _0X8002000EL = xorDecode("");
  public static String _0X8002000FL = xorDecode("");
  public static String _0X80020010L = xorDecode("");
  public static String _0X80020011L = xorDecode("");
  public static String _0X80028016L = xorDecode("");
  public static String _0X80028018L = xorDecode("");
  public static String _0X80028019L = xorDecode("");
  public static String _0X8002801CL = xorDecode("");
  public static String _0X8002801DL = xorDecode("");
  public static String _0X80028027L = xorDecode("");
  public static String _0X80028028L = xorDecode("");
  public static String _0X80028029L = xorDecode("");
  public static String _0X8002802AL = xorDecode("");
  public static String _0X8002802BL = xorDecode("");
  public static String _0X8002802CL = xorDecode("");
  public static String _0X8002802DL = xorDecode("");
  public static String _0X8002802EL = xorDecode("");
  public static String _0X8002802FL = xorDecode("");
  public static String _0X800288BDL = xorDecode("");
  public static String _0X800288C5L = xorDecode("");
  public static String _0X800288C6L = xorDecode("");
  public static String _0X800288CFL = xorDecode("");
  public static String _0X80028CA0L = xorDecode("");
  public static String _0X80028CA1L = xorDecode("");
  public static String _0X80028CA2L = xorDecode("");
  public static String _0X80028CA3L = xorDecode("");
  public static String _0X80029C4AL = xorDecode("");
  public static String _0X80029C83L = xorDecode("");
  public static String _0X80029C84L = xorDecode("");
  /**
   * Alignment and spacing differ between groups in this file but have no effect on the declared
   * names or their values.
   */
  public static String _0X80010001L = xorDecode("");
  public static String _0X80010002L = xorDecode("");
  public static String _0X80010003L = xorDecode("");
  public static String _0X80010004L = xorDecode("");
  public static String _0X80010005L = xorDecode("");
  public static String _0X80010006L = xorDecode("");
  public static String _0X80010007L = xorDecode("");
  public static String _0X80010008L = xorDecode("");
  public static String _0X80010009L = xorDecode("");

    public static String    _0X8001000AL          = xorDecode("");
    public static String    _0X8001000BL          = xorDecode("");
    public static String    _0X8001000CL          = xorDecode("");
    public static String    _0X8001000DL          = xorDecode("");
    public static String    _0X8001000EL          = xorDecode("");
    public static String    _0X8001000FL          = xorDecode("");
    public static String    _0X80010010L          = xorDecode("");
    public static String    _0X80010011L          = xorDecode("");
    public static String    _0X80010012L          = xorDecode("");

    public static String    _0X80010100L          = xorDecode("");
    public static String    _0X80010101L          = xorDecode("");
    public static String    _0X80010102L          = xorDecode("");
    public static String    _0X80010103L          = xorDecode("");
    public static String    _0X80010104L          = xorDecode("");
    public static String    _0X80010105L          = xorDecode("");
    public static String    _0X80010106L          = xorDecode("");
    public static String    _0X80010107L          = xorDecode("");
    public static String    _0X80010108L          = xorDecode("");
    public static String    _0X80010109L          = xorDecode("");
    public static String    _0X8001010AL          = xorDecode("");
    public static String    _0X8001010BL          = xorDecode("");
    public static String    _0X8001010CL          = xorDecode("");
    public static String    _0X8001010DL          = xorDecode("");
    public static String    _0X8001010EL          = xorDecode("");
    public static String    _0X8001010FL          = xorDecode("");
    public static String    _0X80010110L          = xorDecode("");
    public static String    _0X80010111L          = xorDecode("");
    public static String    _0X80010112L          = xorDecode("");
    public static String    _0X80010113L          = xorDecode("");
    public static String    _0X80010114L          = xorDecode("");
    public static String    _0X80010115L          = xorDecode("");
    public static String    _0X80010116L          = xorDecode("");
    public static String    _0X80010117L          = xorDecode("");
    public static String    _0X80010118L          = xorDecode("");
    public static String    _0X80010119L          = xorDecode("");
    public static String    _0X8001011AL          = xorDecode("");
    public static String    _0X8001011BL          = xorDecode("");
    public static String    _0X8001011CL          = xorDecode("");
    public static String    _0X8001011DL          = xorDecode("");
    /**
     * A name like _0X8001FFFFL is still just another key. Nothing here treats it as a catch-all
     * for the group above.
     */
    public static String    _0X8001FFFFL          = xorDecode("");

    public static String    _0X80090001L          = xorDecode("");
    public static String    _0X80090002L          = xorDecode("");
    public static String    _0X80090003L          = xorDecode("");
    public static String    _0X80090004L          = xorDecode("");
    public static String    _0X80090005L          = xorDecode("");
    public static String    _0X80090006L          = xorDecode("");
    public static String    _0X80090007L          = xorDecode("");
    public static String    _0X80090008L          = xorDecode("");
    public static String    _0X80090009L          = xorDecode("");
    public static String    _0X8009000AL          = xorDecode("");
    public static String    _0X8009000BL          = xorDecode("");
    public static String    _0X8009000CL          = xorDecode("");
    public static String    _0X8009000DL          = xorDecode("");
    public static String    _0X8009000EL          = xorDecode("");
    public static String    _0X8009000FL          = xorDecode("");
    public static String    _0X80090010L          = xorDecode("");
    public static String    _0X80090011L          = xorDecode("");
    public static String    _0X80090012L          = xorDecode("");
    public static String    _0X80090013L          = xorDecode("");
    public static String    _0X80090014L          = xorDecode("");
    public static String    _0X80090015L          = xorDecode("");
    public static String    _0X80090016L          = xorDecode("");
    public static String    _0X80090017L          = xorDecode("");
    public static String    _0X80090018L          = xorDecode("");
    public static String    _0X80090019L          = xorDecode("");
    public static String    _0X8009001AL          = xorDecode("");
    public static String    _0X8009001BL          = xorDecode("");
    public static String    _0X8009001CL          = xorDecode("");
    public static String    _0X8009001DL          = xorDecode("");
    public static String    _0X8009001EL          = xorDecode("");
    public static String    _0X8009001FL          = xorDecode("");
    public static String    _0X80090020L          = xorDecode("");
    public static String    _0X80090021L          = xorDecode("");

    /**
     * Every field from here to the end of the string list must stay above the static block. A
     * String field declared below it would be read as null by the loop, skipped, and then assigned
     * its decoded value without ever being translated.
     */
    public static String    _0X800B0001L          = xorDecode("");
    public static String    _0X800B0002L          = xorDecode("");
    public static String    _0X800B0003L          = xorDecode("");
    public static String    _0X800B0004L          = xorDecode("");
    public static String    _0X800B0005L          = xorDecode("");
    public static String    _0X800B0006L          = xorDecode("");
    public static String    _0X800B0007L          = xorDecode("");
    public static String    _0X800B0008L          = xorDecode("");
    public static String    _0X800B0009L          = xorDecode("");
    public static String    _0X800B000AL          = xorDecode("");
    public static String    _0X800B000BL          = xorDecode("");
    public static String    _0X800B0100L          = xorDecode("");
    public static String    _0X800B0101L          = xorDecode("");
    public static String    _0X800B0102L          = xorDecode("");
    public static String    _0X800B0103L          = xorDecode("");
    public static String    _0X800B0104L          = xorDecode("");
    public static String    _0X800B0105L          = xorDecode("");

    /**
     * These five appear out of numeric order. This has no effect, because getDeclaredFields
     * returns fields in no guaranteed order anyway and lookup is by name.
     */
    public static String _0X800B0109L = xorDecode("");
    public static String _0X800B0108L = xorDecode("");
    public static String _0X800B0107L = xorDecode("");
    public static String _0X800B010AL = xorDecode("");
    public static String _0X800B0106L = xorDecode("");
    /**
     * Descriptive upper-case names follow the same rule as the coded ones. The identifier is the
     * translator key, so renaming ARGUMENT_NOT_COM_OBJECT, for example, means the translator is
     * asked for the new name.
     */
    public static String ARGUMENT_NOT_COM_OBJECT = xorDecode("");
    public static String ARGUMENT_NOT_REMOTE_OBJECT = xorDecode("");
    public static String ARRAYS_OF_TYPE_NOT_SUPPORTED = xorDecode("");
    public static String ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = xorDecode("");
    public static String ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED = xorDecode("");
    public static String AFTER_OBJECT_NOT_FOUND = xorDecode("");
    public static String ALL_LOCAL_PORTS_ARE_IN_USE = xorDecode("");
    public static String ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY = xorDecode("");
    public static String ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR = xorDecode("");
    public static String ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION = xorDecode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY = xorDecode("");
    public static String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = xorDecode("");
    public static String ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ = xorDecode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED = xorDecode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED = xorDecode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE = xorDecode("");
    public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = xorDecode("");
    public static String ATTEMPT_TO_RELEASE_TOO_MANY_TIMES = xorDecode("");
    public static String ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT = xorDecode("");
    public static String ATTEMPT_TO_RELEASE_ALL_TWICE = xorDecode("");
    public static String ATTEMPT_TO_SET_NATIVE_MODE = xorDecode("");
    public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = xorDecode("");
    public static String ATTEMPT_TO_RELEASE_NON_EXISTENT = xorDecode("");
    public static String ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD = xorDecode("");
    public static String ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ = xorDecode("");
    public static String ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ = xorDecode("");
    public static String ADVISE_ON_AND_GAVE_EXCEPTION = xorDecode("");
    public static String ATTEMPT_TO_MARK_CONNECTION_HANDLER = xorDecode("");
    public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = xorDecode("");
    public static String ATTEMPT_TO_CONVERT_DISPATCH_TO = xorDecode("");
    public static String BEFORE_OBJECT_NOT_FOUND = xorDecode("");
    public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = xorDecode("");
    public static String CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED = xorDecode("");
    public static String COM_OBJ_REFERENCE_VIA_IID = xorDecode("");
    public static String CANNOT_READ_OBJREFS = xorDecode("");
    public static String CANNOT_READ_VT = xorDecode("");
    public static String CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER = xorDecode("");
    public static String CANNOT_CREATE_LOG_FILE = xorDecode("");
    public static String CANNOT_READ_OBJREFS_LOG_MESSAGE = xorDecode("");
    public static String CANNOT_HANDLE_GETTING_VARIANT_ERROR = xorDecode("");
    public static String CANNOT_HANDLE_GETTING_VARIANT_EXCEPTION = xorDecode("");
    public static String CANNOT_CREATE_INTERNAL_LOG_FILE = xorDecode("");
    public static String CALL_METHOD_ON_NONEXISTANT_IPID = xorDecode("");
    public static String CANNOT_USE_COM_OBJS = xorDecode("");
    public static String CANNOT_RECEIVE_CALLS = xorDecode("");
    public static String CANNOT_SUBSCRIBE_TO_EVENTS = xorDecode("");
    public static String CANNOT_GET_LOCAL_HOST = xorDecode("");
    public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = xorDecode("");
    public static String CANNOT_FIND_PROXY_EXCEPTION = xorDecode("");
    public static String CANNOT_FIND_PROXY = xorDecode("");
    public static String CANNOT_FIND_CONTEXT_FOR_IID = xorDecode("");
    public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = xorDecode("");
    public static String CANNOT_FIND_OBJECT_PROXY = xorDecode("");
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = xorDecode("");
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = xorDecode("");
    public static String CANNOT_CONVERT_FROM_COM_VT_TO = xorDecode("");
    public static String CANNOT_GET_LOCAL_HOST_ADDRESSES = xorDecode("");
    public static String CANNOT_CREATE_VARIANT_FOR = xorDecode("");
    public static String CANNOT_DISPLAY_THIS_OBJECT = xorDecode("");
    public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = xorDecode("");
    public static String CANNOT_MAP_MEMID_TO_MEMBER = xorDecode("");
    public static String CANNOT_HANDLE_COM_TYPE = xorDecode("");
    public static String CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = xorDecode("");
    public static String CANNOT_SEND_WITH = xorDecode("");
    public static String CANNOT_GET_JVM_VERSION_INFO = xorDecode("");
    public static String COM_INTERFACE_NOT_SUPPORTED = xorDecode("");
    public static String COM_VERSION_NOT_INITIALIZED = xorDecode("");
    public static String CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = xorDecode("");

    /**
     * A blank line in a declaration run is only layout. Every String field declared before the
     * static block is visited regardless of spacing.
     */
    public static String COM_VERSION_NOT_INITIALIZED_IN_RPC = xorDecode("");
    public static String CONFIG_BANNER = xorDecode("");
    public static String CONNECTION_LISTENER_REJECTED_CONNECTION = xorDecode("");
    public static String CONNECTION_POINT_CONTAINER_NOT_DEFINED = xorDecode("");
    public static String COOKIE_NOT_DEFINED = xorDecode("");
    public static String CREATE_INSTANCE_FAILED = xorDecode("");
    public static String CREATE_INSTANCE_EXCEPTION = xorDecode("");
    public static String CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID = xorDecode("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND = xorDecode("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = xorDecode("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = xorDecode("");
    public static String DELIBERATE_EXCEPTION = xorDecode("");
    public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = xorDecode("");
    public static String DO_NOT_KNOW_HOW_TO_MARSHAL = xorDecode("");
    public static String DOMAIN_USER_PASSWORD_INCORRECT = xorDecode("");
    public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = xorDecode("");
    public static String ERROR_ACTIVATING = xorDecode("");
    public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = xorDecode("");
    public static String ERROR_CALLING_INITIALIZE_COM = xorDecode("");
    public static String ERROR_CLOSING_ALL_CONNECTIONS = xorDecode("");
    public static String ERROR_GETTING_PARAMETERS = xorDecode("");
    public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = xorDecode("");
    public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = xorDecode("");
    public static String ERROR_PERFORMING_SIMPLE_PING = xorDecode("");
    public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = xorDecode("");
    public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = xorDecode("");
    public static String ERROR_RELEASING_ALL_OBJ_REFS = xorDecode("");
    public static String ERROR_RELEASING_BATCHED_OBJ_REFS = xorDecode("");
    public static String ERROR_USING_INTROSPECTION_ON = xorDecode("");
    public static String EXCEPTION_INVOKING_MEMBER = xorDecode("");
    public static String EXCEPTION_REJECTING_CALL = xorDecode("");
    public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = xorDecode("");
    public static String EXCEPTION_START_OXID_RESOLVER = xorDecode("");
    public static String EXPECTED_ACCEPTANCE_BUT_GOT = xorDecode("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = xorDecode("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = xorDecode("");
    public static String EXPECTED_BIND_BUT_GOT = xorDecode("");
    public static String EXPECTED_BIND_ACK_BUT_GOT = xorDecode("");
    public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = xorDecode("");
    public static String EXPECTED_REQUEST_BUT_GOT = xorDecode("");
    public static String EXPECTED_RESPONSE_BUT_GOT = xorDecode("");
    public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = xorDecode("");
    public static String FAILED_TO_CONNECT_TO_HOST = xorDecode("");
    public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = xorDecode("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = xorDecode("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = xorDecode("");
    public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = xorDecode("");
    public static String FAILED_TO_RELEASE = xorDecode("");
    public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = xorDecode("");
    public static String FIND_CONNECTION_POINT_FAILED_ON = xorDecode("");
    public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = xorDecode("");
    public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = xorDecode("");
    public static String HOST_NAME_AND_PORT_NUMBER_MISSING = xorDecode("");
    public static String HOST_UNRECOGNIZED = xorDecode("");
    public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = xorDecode("");
    public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = xorDecode("");
    public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = xorDecode("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = xorDecode("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = xorDecode("");
    public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = xorDecode("");
    public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = xorDecode("");
    public static String IDISPATCH_INVOKE_FOR_AN_EVENT = xorDecode("");
    public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = xorDecode("");
    public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = xorDecode("");
    public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = xorDecode("");
    public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = xorDecode("");
    public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = xorDecode("");
    public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = xorDecode("");
    public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = xorDecode("");
    public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = xorDecode("");
    public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = xorDecode("");

   /**
    * Indentation changes here are cosmetic. These remain public static non-final String fields of
    * Messages and so are visible to the reflective loop.
    */
   public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = xorDecode("");

   public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = xorDecode("");

   public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = xorDecode("");

   public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = xorDecode("");

   public static String INITIALIZE_FAILED = xorDecode("");

   public static String INITIALIZING_AUTH_EXCEPTION = xorDecode("");

   public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = xorDecode("");

   public static String INTERFACE_DESC_EXCEPTION = xorDecode("");

   public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = xorDecode("");

   public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = xorDecode("");

   public static String INTERFACE_DESC_INTERNAL_ERROR = xorDecode("");

   public static String INTERFACE_IS_NULL = xorDecode("");

   public static String INTERFACE_NOT_SUPPORTED = xorDecode("");

   public static String INTERNAL_ERROR_ON = xorDecode("");

   public static String INTERNAL_VERSION = xorDecode("");

   public static String INVALID_LICENSE = xorDecode("");

   public static String INVALID_NAME = xorDecode("");

   public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = xorDecode("");

   public static String INVALID_USE_OF_NULL_AUTH = xorDecode("");

   /**
    * Short names such as INVOKE are keys like any other. The translator receives the bare word
    * INVOKE together with the decoded value.
    */
   public static String INVOKE = xorDecode("");

   public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = xorDecode("");

   public static String IO_EXCEPTION_READING_FROM_SOCKET = xorDecode("");

   public static String IS = xorDecode("");

   public static String JAVA_CLASS_NOT_SPECIFIED = xorDecode("");

   public static String KEY_CANNOT_BE_SPECIFIED = xorDecode("");

   public static String LICENSE = xorDecode("");

   public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = xorDecode("");

   public static String MARSHALLER_CANNOT_GET_FIELD = xorDecode("");

   public static String MARSHALLER_CANNOT_SET_FIELD = xorDecode("");

   public static String MARSHALLER_CANNOT_SET_VALUE = xorDecode("");

   public static String METHOD_CANNOT_USE_IN_DCOM_MODE = xorDecode("");

   public static String MISMATCH_GETTING_VT = xorDecode("");

   public static String MISMATCH_GETTING_VT_VARIANT = xorDecode("");

   public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = xorDecode("");

   public static String NATIVE_OBJECT_REF_VIA_IID = xorDecode("");

   public static String NBT_SESSION_REQUEST_FAILED = xorDecode("");

   public static String NEGOTIATE_REQUEST_FAILED = xorDecode("");

   public static String NO_AUTHENTICATION = xorDecode("");

   public static String NON_DISPATCH_METHOD_INVOKED = xorDecode("");

   public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = xorDecode("");

   public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = xorDecode("");

   public static String NO_QI_RESULT = xorDecode("");

   public static String NO_QI_RESULTS_IN_RESPONSE = xorDecode("");

   /**
    * These three fields are declared on consecutive lines without separators. That makes no
    * difference to decoding or translation.
    */
   public static String NO_SPI_DES = xorDecode("");
   public static String NO_SPI_PDU_MANAGER = xorDecode("");
   public static String NO_SPI_THREAD_MANAGER = xorDecode("");
   public static String NO_SUCH_METHOD = xorDecode("");

   public static String NO_SUCH_PROPERTY = xorDecode("");

   public static String NOT_ENOUGH_DATA_IN_PDU = xorDecode("");

   public static String OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED = xorDecode("");
   public static String OBJECT_EXPORTER_IPID_IS = xorDecode("");

   public static String OBJECT_IS_NOT_REMOTE_OBJECT = xorDecode("");

   public static String OBJECT_NOT_FOUND = xorDecode("");

   public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = xorDecode("");

   public static String OBJ_REF_MEOW_NOT_FOUND = xorDecode("");

   public static String OBJREF_SIG_NOT_FOUND = xorDecode("");

   public static String PARAMETER_IS_NULL = xorDecode("");

   public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = xorDecode("");

   public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = xorDecode("");

   public static String PARAMETER_NOT_A_NUMBER = xorDecode("");

   public static String PARAMETER_SHOULD_NOT_BE_NULL = xorDecode("");

   public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = xorDecode("");

   public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = xorDecode("");

   public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = xorDecode("");

   public static String PDU_HEADER_LARGER_THAN_BODY = xorDecode("");

   public static String PING_CHECKER_HAS_DIED = xorDecode("");

   /**
    * This field goes through the same two steps as the rest. Whatever the translator returns
    * replaces the decoded value, and no special handling is given to it.
    */
   public static String PRODUCT_NAME = xorDecode("");

   public static String PRODUCT_VERSION_IS = xorDecode("");

   public static String PROXY_NOT_FOUND_OR_NOT_CREATED = xorDecode("");

   public static String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID = xorDecode("");

   public static String RECEIVED_A_REQUEST_WITH_NO_IPID = xorDecode("");

   public static String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD = xorDecode("");

   public static String RECEIVED_ON = xorDecode("");

   public static String REDUCED_LOGGING = xorDecode("");

   public static String RELEASER_GOT_EXCEPTION = xorDecode("");

   public static String REM_OBJECT_EXPORTER_TO_STRING = xorDecode("");

   public static String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER = xorDecode("");

   public static String REM_OXID_RESOLVER_TO_STRING = xorDecode("");

    /**
     * The static block's catch clause uses this field to build the text of the RuntimeException it
     * throws. It reads the value current at that moment, which is the translated text if the loop
     * had already reached this field and the decoded text otherwise.
     */
    static public String INTERNAL_ERROR_TRANSLATING = xorDecode("");
    static public String REQUEST_HANDLER_THREAD_CREATED_FOR_CID = xorDecode("");
    static public String REQUEST_RECEIVED_FOR_UNKNOWN_OXID = xorDecode("");
    static public String REQUEST_RECEIVED_ON_UNKNOWN_SET = xorDecode("");
    static public String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = xorDecode("");
    static public String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = xorDecode("");
    static public String RESPONSE_LENGTH_WAS_NOT_ONE = xorDecode("");
    static public String RESPONSE_STATUS_NOT_OK = xorDecode("");
    static public String ROOT_VERSION = xorDecode("");
    static public String RPC_BIND_ERROR = xorDecode("");
    static public String RPC_BIND_PROTOCOL_ERROR = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_SEND_FAILED = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = xorDecode("");
    static public String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = xorDecode("");
    static public String RPC_EXPECTED_BIND_BUT_GOT = xorDecode("");
    static public String RPC_FAULT_RECEIVED = xorDecode("");
    static public String RPC_PROTOCOL_ERROR = xorDecode("");
    static public String SANITY_CHECK_ON_AUTH_TYPE_FAILED = xorDecode("");
    static public String SECURITY_EXCEPTION_OPENING_SOCKET = xorDecode("");
    static public String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = xorDecode("");
    static public String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = xorDecode("");
    static public String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = xorDecode("");
    static public String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = xorDecode("");
    static public String STRUCTURE_NULL_ON_SECOND_PASS = xorDecode("");
    static public String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = xorDecode("");
    static public String TERMINATING_WITH_EXCEPTION = xorDecode("");
    static public String THREW_NULL_POINTER_EXCEPTION = xorDecode("");
    static public String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = xorDecode("");
    static public String TKIND_NOT_SUPPORTED = xorDecode("");
    static public String TOO_MANY_DIMENSIONS = xorDecode("");
    static public String TOO_MANY_SECURITY_BINDINGS = xorDecode("");
    static public String TOO_MANY_STRING_BINDINGS = xorDecode("");
    static public String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = xorDecode("");
    static public String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = xorDecode("");
    static public String UNABLE_TO_CREATE_LOG_FILE = xorDecode("");
    static public String UNABLE_TO_ESTABLISH_PURE_AUTH = xorDecode("");
    static public String UNABLE_TO_ESTABLISH_RPC_CONNECTION = xorDecode("");
    static public String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = xorDecode("");
    static public String UNABLE_TO_RECEIVE_CALLS = xorDecode("");
    static public String UNADVISE_ON_AND_GAVE_ERROR = xorDecode("");
    static public String UNCLAIMED_POINTER_IDS = xorDecode("");
    static public String UNEXPECTED = xorDecode("");
    static public String UNEXPECTED_ERROR_AT_STAGE = xorDecode("");
    static public String UNEXPECTED_ERROR_INVOKING = xorDecode("");
    static public String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = xorDecode("");
    static public String UNEXPECTED_INVOKING = xorDecode("");
    static public String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = xorDecode("");
    static public String UNEXPECTED_USING = xorDecode("");
    static public String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = xorDecode("");
    static public String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = xorDecode("");
    static public String UNIMPLEMENTED = xorDecode("");
    static public String UNIMPLEMENTED_INVOCATION = xorDecode("");
    static public String UNKNOWN_ALIGNMENT_FOR = xorDecode("");
    static public String UNKNOWN_COM_INTERFACE = xorDecode("");
    static public String UNKNOWN_STRUCT_CLASS = xorDecode("");
    static public String UNKNOWN_STRUCT_UUID = xorDecode("");
    static public String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = xorDecode("");
    static public String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = xorDecode("");
    static public String VARIANT_NOT_SUPPORTED = xorDecode("");
    static public String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = xorDecode("");
    static public String WRAPPER_AROUND = xorDecode("");
    /**
     * This is the last String field before the Class fields and the static block. Any new message
     * should be declared at or above this point so the loop sees an initialized value.
     */
    static public String EXECUTOR_UNEXPECTED_ERROR = xorDecode("");


    /**
     * resourceClass must be assigned before the translator line below runs. Because it is declared
     * first, the ternaries there find it non-null and reuse it. Moving this line below the
     * translator declaration would leave it null at that moment, and the fallback branch would
     * call loadClass instead.
     */
    static Class resourceClass = Messages.class;
    /**
     * translatorImpl is passed to Manager.get together with resourceClass. Like resourceClass, it
     * is already set when the translator initializer runs because it is declared above it.
     */
    static Class translatorImpl = DefaultTranslate.class;

    // Translator looked up through the service manager
    static private Translate translator = (Translate)Manager.get(resourceClass==null?(resourceClass = loadClass(xorDecode(""))):resourceClass, translatorImpl==null?(translatorImpl = loadClass(xorDecode(""))):translatorImpl);

    // Initialize the class by translating the messages
    static {
        // When Manager.get gave back null, the block does nothing and every field keeps the value
        // xorDecode produced. Otherwise each String field is rewritten once, during class
        // initialization, before any other code can read the fields.
        if (translator != null) {
            // One try encloses the whole loop. The first exception stops it, leaving fields
            // already visited translated and the rest untouched, before the class fails to
            // initialize.
            try {
                // The ternary reuses resourceClass when it is already set. Only if it were null
                // would it load a class by name through loadClass and store it back.
                Class cls = resourceClass==null?(resourceClass = loadClass(xorDecode(""))):resourceClass;
                // getDeclaredFields lists this class's own fields, private ones included, in no
                // particular order. The order in which fields are translated is therefore not the
                // order they are written in.
                Field[] fields = cls.getDeclaredFields();
                // Visiting all declared fields also reaches the two Class fields and the
                // translator field. The type test below is what keeps those untouched.
                for (int i = 0; i < fields.length; i++) {
                    // The field name is the only key handed to the translator, so the loop depends
                    // on names alone.
                    String name = fields[i].getName();
                    // A null receiver works because every field declared in this class is static.
                    // An instance field added here would make get(null) throw, which the catch
                    // below turns into a failure of class initialization. Code running in Messages
                    // itself may read its private fields without setAccessible.
                    Object fieldValue = fields[i].get(null);
                    // The instanceof test skips the Class fields, the translator and any String
                    // field whose value is null, since null is never an instance of String.
                    if (fieldValue instanceof String) {
                        String value = (String)fieldValue;
                        // The translator receives both the key and the current decoded value, and
                        // its return value is used as-is.
                        String newValue = translator.textOf(name, value);
                        // set replaces the static field's value with whatever textOf returned,
                        // null included. This only works because the fields are not final. Making
                        // one static final would make set throw IllegalAccessException and abort
                        // the class's initialization.
                        fields[i].set(null, newValue);
                    }
                }
            }
            catch(Exception e) {
                // Any Exception from reflection or from the translator is rethrown as a
                // RuntimeException whose message is INTERNAL_ERROR_TRANSLATING followed by the
                // exception's toString(). Because this happens in a static initializer, the first
                // user of Messages receives ExceptionInInitializerError, and later attempts to use
                // the class get NoClassDefFoundError.
                throw new RuntimeException(INTERNAL_ERROR_TRANSLATING+e);
            }
        }
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, Object argument) {
        // The single argument is wrapped in a one-element array, so only {0} in text is filled. A
        // higher index such as {1} is printed literally.
        try {
            // For the pattern Value: {0} and the argument 42 this returns Value: 42 in an English
            // default locale. A null argument prints as null.
            return MessageFormat.format( text, new Object[] {argument} );
        }
        catch (Exception e) {
            // The fallback replaces the argument with an empty string and formats again. This
            // helps only when the failure came from the argument. A malformed pattern, or a format
            // element that rejects any string, throws again from the second call, and that
            // exception leaves the method.
            String s = new String("");
            return MessageFormat.format( text, new Object[] {s} );
        }
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, boolean argument) {
        // Boxing the boolean lets MessageFormat print it with toString(), so {0} becomes true or
        // false.
        return MessageFormat.format( text, new Object[] {new Boolean(argument)} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, int argument) {
        // MessageFormat formats a boxed Integer with the default locale's number format. For
        // example, {0} items with 12345 gives 12,345 items in an English locale, grouping
        // separator included.
        return MessageFormat.format( text, new Object[] {new Integer(argument)} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, int a1, int a2) {
        // The two integers fill {0} and {1} in that order, whatever order they appear in the
        // pattern. For example, {1} of {0} with 3 and 10 gives 10 of 3. Both are number-formatted
        // as in the single-int overload.
        return MessageFormat.format( text, new Object[] {new Integer(a1), new Integer(a2)} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, Object a1, Object a2) {
        // Either argument may be null and then prints as null. The pattern may use {0}, {1}, both
        // or neither; unused arguments are ignored.
        return MessageFormat.format( text, new Object[] {a1, a2} );
    }

    /**
     * Translates a message using MessageFormat
     */
    static public String translate(String text, Object[] arguments) {
        // The caller's array is used directly as the argument list. Placeholders past its end stay
        // as literal text. For example, {0} and {1} with the array {"a"} gives a and {1}.
        return MessageFormat.format( text, arguments );
    }

    /**
     * Converting ClassNotFoundException into an Error lets this be called from field initializer
     * expressions, which cannot throw checked exceptions.
     */
    static Class loadClass(java.lang.String className) {
        try {
            // Class.forName resolves the name with the class loader that loaded Messages and
            // initializes the class it finds. Errors raised while linking or initializing that
            // class pass through unchanged.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Only the exception's message is carried into the NoClassDefFoundError. Callers see
            // an unchecked Error rather than a checked exception.
            throw new NoClassDefFoundError(ex.getMessage());
        }

    }

    /**
     * The method keeps no state and reads no static fields, so it can be called safely from the
     * field initializers above, before the rest of the class is set up.
     */
    private static String xorDecode(String input) {
        String result = null;
        // toCharArray returns a fresh array, so the loop's in-place writes never affect the input
        // string. A null input would throw NullPointerException here.
        char[] charArray = input.toCharArray();
        // The output always has exactly as many characters as the input. An empty input skips the
        // loop entirely.
        int size = charArray.length;
        for(int i = 0; i < size; i++) {
            int valForChar;
            // The position modulo 5 selects the key value, so the cycle restarts every five
            // characters. Index 7 gives 7 % 5 = 2 and so uses 48, and index 10 gives 0 and uses
            // 38.
            int iMod5 = i % 5;

            // All five key values are below 128, so the XOR changes only a character's low seven
            // bits and the result stays in the same 128-wide block. For example, 200 ^ 38 = 238.
            if(iMod5 == 0) valForChar = 38;
            else if(iMod5 == 1) valForChar = 17;
            else if(iMod5 == 2) valForChar = 48;
            else if(iMod5 == 3) valForChar = 99;
            else valForChar = 35;

            // Each char is widened to int so it can be XORed with the int key without sign issues,
            // since char is unsigned.
            int thisChar = charArray[i];
            // XOR is its own inverse: applying the same key at the same position twice gives back
            // the original character. The same method therefore turns plain text into literals and
            // back.
            int decodedChar = valForChar ^ thisChar;
            // The cast back to char keeps the low 16 bits. Since both operands fit in 16 bits, no
            // information is lost.
            charArray[i] = (char) decodedChar;
        }
        // A new String is built from the rewritten array, replacing the initial null.
        result = new String(charArray);
        return result;
    }
}
