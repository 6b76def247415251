/*
 * Performs one deferred reference release for an exporter when run by an executor. It lowers the
 * exporter's local counts and then queues the same count into the exporter's batch, which a later
 * flush sends. Once the static released flag is true, every later run returns without doing
 * anything.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable {
    private RemoteObjectExporter exporter;
    private Uuid ipid = null;
    private long refId;
    private int refCount;
    
    static boolean released = false;

    ReleaseTask(RemoteObjectExporter exporter, Uuid ipid, long refId, int refCount) {
        this.exporter = exporter;
        this.ipid = ipid;
        this.refId = refId;
        this.refCount = refCount;
    }

    static void setReleased(boolean val) {
        released = val;
    }

    public void execute() {
        try {
            // The monitor is the class object in targetClass, initialized to ReleaseTask.class, so
            // concurrent tasks run this block one at a time. The load by name happens only if that
            // field is null.
            synchronized((targetClass == null ? (targetClass = loadClassByName(decodeString(""))) : targetClass)) {
                if(released) {
                    return;
                }

                // The local tables are lowered first and then the count is queued for batching.
                // Any exception is logged here rather than rethrown, because this runs on an
                // executor thread.
                exporter.releaseRef(ipid, refId, refCount);
                exporter.addBatchedRef(ipid, refId, refCount);
            }
        } catch(Exception ex) {
            String message = Messages.translate(Messages.RELEASER_GOT_EXCEPTION, ex, ipid);
            Log.logError(message);
        }

    }

    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        char[] keys = new char[]{94, 108, 53, 99, 64};
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            int keyIndex = i % keys.length;
            int currentKey = keys[keyIndex];
            int charValue = chars[i];
            chars[i] = (char)(charValue ^ currentKey);
        }

        return new String(chars);
    }

    static Class targetClass = ReleaseTask.class;
}
