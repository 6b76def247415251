package com.lantelio.jintegra;

class ConnectionCounter implements Unreferenced {
    private static Integer activeCount = new Integer(0);
    private static Object lock = new Object();
    private static ConnectionCounter instance = null;
    static {
        instance = new ConnectionCounter();
        Cleaner.addUnreferencedListener(instance);
    }

    /**
     * Private constructor; the single listener instance is created in the
     * static initializer.
     */
    private ConnectionCounter() {
    }

    /**
     * Counts an unreferenced object as a closed connection, unless its class
     * name starts with the excluded prefix.
     */
    public void objectUnreferenced( Object ref ) {
        String objClassName = ref.getClass().getName();        
        if( !objClassName.startsWith(decode(""))) {
            removeConnection();
        }
    }

    /**
     *
     * @return the total number of connections currently open within
     * the server.
     */
    protected static int getCurrentActiveObjects() {
        synchronized( lock ) {
            return activeCount.intValue();
        }
    }

    /**
     * Counts a new connection and checks whether it is within the allowed
     * number of connections.
     * @param maxObjects number of allowed connections
     * @return true if the application allows a new connection
     */
    protected static boolean canIAllowClient( int maxObjects ) {
        synchronized( lock ) {
            try {
                int num = activeCount.intValue();
                if( num < maxObjects ) {
                    ++num;
                    activeCount = new Integer(num);
                    if( Dispatch.flowFlag == 0 ) {
                        return true;
                    }
                }
                ++num;
                activeCount = new Integer(num);
                return false;
            } catch( Exception e ) {
                return false;
            }
        }
    }

    /** This method removes an open connection from the counter
     */
    protected static void removeConnection() {
        synchronized( lock ) {
            try {
                int num = activeCount.intValue();
                --num;
                if( num >= 0 ) {
                    activeCount = new Integer(num);
                }                    
            } catch( Exception e ) {
            // NOOP
            }
        }
    }    

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
