package com.lantelio.jintegra;

public final class Version {

    /**
     * Prints the build banner, then lines built from Messages text and system properties.
     */
    public static void main(String args[]) throws Exception {
        System.out.println(BuildInfo.versionBanner);
        // Prints an empty line between the banner and the property lines.
        System.out.println("");

        try {
            System.out.println(decode("")
                               + Messages.IS + " " + System.getProperty(decode("")));
            System.out.println(decode("")
                               + Messages.IS + " " + System.getProperty(decode("")));
            System.out.println(decode("")
                               + Messages.IS + " " + System.getProperty(decode("")));
            System.out.println(decode("")
                               + System.getProperty(decode("")));
            // Joins three property values into one line.
            System.out.println(decode("")
                               + Messages.IS + " " + System.getProperty(decode(""))
                               + "" + System.getProperty(decode("")) + ""
                               + System.getProperty(decode("")));
        } catch( Throwable ignored ) {
            System.out.println(Messages.CANNOT_GET_JVM_VERSION_INFO);
        }
    }

	/**
	 * Both return constants and do not depend on main having run.
	 */
	public static String getVersion(){return BuildInfo.version;}
	public static String getRootVersion() {return Messages.ROOT_VERSION;}
    private static java.lang.String decode(java.lang.String s) {
        char[] cc = s.toCharArray();
        int len = cc.length;
        for( int i = 0; i < len; i++) {
            switch(i % 5) {
                case 0: cc[i] ^= 0x1e; break;
                case 1: cc[i] ^= 0x14; break;
                case 2: cc[i] ^= 0x41; break;
                case 3: cc[i] ^= 0x0e; break;
                default: cc[i] ^= 0x52;
            }
        }
        return new java.lang.String(cc);
    }
}
