package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class LicenseChecker
{
    protected Vector   traceLines    = new Vector ();
    protected String   lineSeparator = "";

    // This class is used to hold code common to
    // all the license checkers

    protected LicenseChecker () {
        try         { System.getProperty (decode ("")); }
        catch (Exception e) { lineSeparator = "\n"; }
    }

    public abstract boolean doCheck (StringBuffer productName, StringBuffer productVersion);

    protected void captureStackTrace () {
        traceLines.removeAllElements ();
        Exception ex = new Exception ();
        ByteArrayOutputStream os = new ByteArrayOutputStream ();
        PrintWriter writer = new PrintWriter (os);
        ex.fillInStackTrace ();
        ex.printStackTrace (writer);
        writer.flush ();
        splitLines (os.toString ());
    }


    private void splitLines (String traceData) {
        StringTokenizer st = new StringTokenizer (traceData, lineSeparator);

        boolean endOfStream = false;
        while (!endOfStream) {
            if (!st.hasMoreTokens ()) {
                endOfStream = true;
                continue;
            }

            String tok = st.nextToken ();
            traceLines.addElement (tok);
            tok = null;
        }
    }


    protected boolean containsLine (String expected) {
        for (int i = 0 ; i < traceLines.size (); ++i) {
            String str = (String) traceLines.elementAt (i);

            if (str.equals (expected)) return true;

            // otherwise look for the expected text anywhere inside the line
            if (expected.length() <= str.length())
                for (int start = 0; start <= str.length() - expected.length(); start++) {
                    String check = str.substring(start,start + expected.length());
                    if (check.equals(expected)) return true;
                }

            str = null;
        }


        return false;
    }


    protected boolean isExpired (String issueDate,
                                 int    numDays) {

        try {
            Date iDate = new Date (Long.parseLong (issueDate));
            long difference = (new Date ().getTime () - iDate.getTime ()) / 1000;

            if (difference <= (numDays * 24 * 60 * 60)) return false;

        } catch (Exception e) { JintegraHelpers.logError (e); }

        return true;

    }


    protected int daysSince (String register_date) {
        int day = 0;
        try {
            Date iDate = new Date (Long.parseLong (register_date));
            long difference = (new Date ().getTime () - iDate.getTime ()) / 1000;
            day = (int) (difference / 60 / 60 / 24);
        }

        catch (NumberFormatException e) { JintegraHelpers.logError (e); }
        return day;
    }

    private static String decode(java.lang.String src) {
        char[] x = src.toCharArray();
        int len = x.length;
        int i = 0;
        int k1, k2, k3, k4, k5;
        k1=0x7D;
        k2=0x2F;
        k3=44;
        k4=92;
        k5=0x48;
        while (i < len) {
            x[i] = (char) (x[i] ^ k1);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k2);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k3);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k4);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k5);
            i++;
        }
        return new String(x);
    }

}
