/*
 * Holds the protocol's timing constants and the COM interface and class ids it uses, plus a table
 * from ids to display names and a list of ids that are declined. Ids written as literals are
 * parsed directly; the rest, and every name, come from decodeString while the class loads. The
 * static block fills both collections once. nameOf returns a registered name or falls back to the
 * id's text, and isUnsupported tests membership in the declined list. Both collections are public
 * and mutable, so any caller can change what these lookups return.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

class InterfaceIds {
    /**
     * 4 * 30 * 1000 = 120000 ms, a two-minute ping interval.
     */
    public static final long PING_PERIOD_MILLIS = 4 * 30 * 1000;
    public static final int ORPHAN_TIMEOUT_MINUTES = 6;
    /**
     * 6 * 60 * 1000 = 360000 ms, which is three ping periods of 120000 ms.
     */
    public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES*60*1000;

    // the ids entered are the published ones (MS-DCOM, MS-OAUT, the SDK headers); the others stay hidden
    public static final Uuid IID_IDISPATCH = new Uuid("00020400-0000-0000-c000-000000000046");
    /**
     * Built by decodeString when the class loads, like every Uuid below that is not given as
     * literal text.
     */
    public static final Uuid IID_IDISPATCH_EX = new Uuid(decodeString(""));
    public static final Uuid IID_IUNKNOWN = new Uuid("00000000-0000-0000-c000-000000000046");
    public static final Uuid ERROR_HANDLER_CLSID = new Uuid(decodeString(""));
    public static final Uuid RECORD_HANDLER_CLSID = new Uuid(decodeString(""));
    public static final Uuid RECORD_HANDLER_CLSID2 = new Uuid(decodeString(""));
    public static final Uuid NULL_UUID = new Uuid(decodeString(""));
    public static final Uuid ERR_UUID1 = new Uuid(decodeString(""));
    public static final Uuid ERR_UUID2 = new Uuid(decodeString(""));
    public static final Uuid ERR_UUID3 = new Uuid(decodeString(""));
    public static final Uuid IID_IREM_UNKNOWN = new Uuid("00000131-0000-0000-c000-000000000046");
    public static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid("df0b3d60-548f-101b-8e65-08002b2bd119");
    public static final Uuid IID_IPROVIDE_CLASS_INFO = new Uuid(decodeString(""));
    public static final Uuid IID_ICONNECTION_POINT_CONTAINER = new Uuid("b196b284-bab4-101a-b69c-00aa00341d07");
    public static final Uuid IID_ICONNECTION_POINT = new Uuid("b196b286-bab4-101a-b69c-00aa00341d07");
    public static final Uuid IID_IENUM_CONNECTIONS = new Uuid("b196b287-bab4-101a-b69c-00aa00341d07");
    public static final Uuid IID_ITYPE_INFO = new Uuid("00020401-0000-0000-c000-000000000046");
    public static final Uuid IID_ISOMETHING = new Uuid(decodeString(""));
    public static final Uuid IID_VB_COLLECTION = new Uuid(decodeString(""));
    public static final Uuid IID_IENUM_VARIANT = new Uuid("00020404-0000-0000-c000-000000000046");
    public static final Uuid IID_IOXID_RESOLVER = new Uuid("99fcfec4-5260-101b-bbcb-00aa0021347a");
    public static final Uuid IID_IREMOTE_ACTIVATION = new Uuid("4d9f4ab8-7d1c-11cf-861e-0020af6e7c57");
    public static final Uuid ACTIVATOR_IPID = new Uuid(decodeString(""));
    public static final Uuid IID_IOBJECT_CONTEXT = new Uuid(decodeString(""));
    public static final Uuid IID_IGET_CONTEXT_PROPERTIES = new Uuid(decodeString(""));
    public static final Uuid IID_IENUM_NAMES = new Uuid(decodeString(""));
    public static final Uuid IID_ISECURITY_PROPERTY = new Uuid(decodeString(""));
    public static final Uuid IID_IOBJECT_CONTROL = new Uuid(decodeString(""));
    public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(decodeString(""));
    public static final Uuid IID_IMTS_EVENTS = new Uuid(decodeString(""));
    public static final Uuid IID_IMTS_EVENT_INFO = new Uuid(decodeString(""));
    public static final Uuid IID_IEVENT_MONIKER = new Uuid(decodeString(""));
    public static final Uuid IID_IMTS_LOCATER = new Uuid(decodeString(""));
    public static final Uuid IID_IPERSIST_PROPERTY_BAG = new Uuid(decodeString(""));
    public static final Uuid IID_IPERSIST_STREAM_INIT = new Uuid(decodeString(""));

    /**
     * Maps Uuid keys to display names; read by nameOf.
     */
    public static Hashtable uuidsToNames = new Hashtable();
    /**
     * Searched linearly with equals by isUnsupported.
     */
    public static Vector iidsWeDontSupport = new Vector();

    static {
        // For a key put twice, the later value replaces the earlier one.
        uuidsToNames.put(IID_IDISPATCH, decodeString(""));
        uuidsToNames.put(IID_IDISPATCH_EX, decodeString(""));
        uuidsToNames.put(IID_IUNKNOWN, decodeString(""));
        uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, decodeString(""));
        uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, decodeString(""));
        uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER, decodeString(""));
        uuidsToNames.put(IID_ICONNECTION_POINT, decodeString(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeString(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeString(""));
        uuidsToNames.put(IID_ITYPE_INFO, decodeString(""));
        uuidsToNames.put(IID_VB_COLLECTION, decodeString(""));
        uuidsToNames.put(IID_IENUM_VARIANT, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT, decodeString(""));
        uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES, decodeString(""));
        uuidsToNames.put(IID_IENUM_NAMES, decodeString(""));
        uuidsToNames.put(IID_ISECURITY_PROPERTY, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTROL, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY, decodeString(""));
        uuidsToNames.put(IID_IMTS_EVENTS, decodeString(""));
        uuidsToNames.put(IID_IMTS_EVENT_INFO, decodeString(""));
        uuidsToNames.put(IID_IEVENT_MONIKER, decodeString(""));
        uuidsToNames.put(IID_IMTS_LOCATER, decodeString(""));
        uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG, decodeString(""));
        uuidsToNames.put(IID_IPERSIST_STREAM_INIT, decodeString(""));

        // All four declined ids also have entries in uuidsToNames, so nameOf still gives them a
        // name.
        iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
        iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
        iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
        iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
    }

    /**
     * Parses the text into a Uuid first, so the fallback is the Uuid's own toString, not the
     * string as passed.
     */
    static String nameOf(String uuid) {
        return nameOf(new Uuid(uuid));
    }

    // Known interface name, or the uuid's own text when it is not registered.
    static String nameOf(Uuid uuid) {
        // Hashtable.get throws NullPointerException on a null key, so uuid must not be null.
        Object name = uuidsToNames.get(uuid);
        return (name == null) ? uuid.toString() : name.toString();
    }

    /**
     * Uses Vector.contains, which compares with equals, so an equal Uuid built elsewhere also
     * matches.
     */
    static boolean isUnsupported(Uuid iid) {
        return iidsWeDontSupport.contains(iid);
    }

   // Decodes an obfuscated string literal.
   private static String decodeString(String s)
   {
       final int KEY[] = 
 { 0x43, 0x57, 0x48, 0x64, 0x5e};
       char R[]=s.toCharArray();
       // Character i is XORed with KEY[i % 5]; output length equals input length.
       for(int i=0,length=R.length;i<length;i++) R[i] = (char)(R[i] ^ KEY[i%5]);
       return new String(R);
   }

}
