package com.lantelio.jintegra;

class Messages
{
    static Class resourceClass;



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

}
