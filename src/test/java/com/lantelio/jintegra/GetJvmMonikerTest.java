package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class GetJvmMonikerTest {
    @Test
    public void monikerIsTheActivatorsReference() throws Exception {
        // the moniker's prefix is hidden (empty): the whole text is the base64 of the OBJREF
        byte[] objRef = java.util.Base64.getDecoder().decode(GetJvmMoniker.get("127.0.0.1", 7050));
        assertEquals(StdObjRef.OBJREF_SIGNATURE, PacketReader.readIntAt(true, objRef, 0));

        // read as a client reads the MInterfacePointer that carries it
        NDROutputStream out = new NDROutputStream(true, null);
        out.writeInt(objRef.length, null, null);
        // An MInterfacePointer carries the length twice: as ulCntData, then as the conformant
        // array's maximum count.
        out.writeInt(objRef.length, null, null);
        out.writeBytes(objRef, 0, objRef.length, null);
        StdObjRef ref = new StdObjRef(false, new PacketReader(true, new ByteArrayInputStream(out.getBuffer()), null));
        assertEquals(InterfaceIds.IID_IDISPATCH, ref.iid);
        assertEquals("SORF_NOPING", 0x1000, ref.flags);
        assertEquals(OxidResolverService.localOxid, ref.oxid);
        assertEquals(Jvm.oid, ref.oid);
        assertEquals(InterfaceIds.ACTIVATOR_IPID, ref.ipid);
        // The binding is named as host[port].
        assertEquals("127.0.0.1[7050]", ref.getBindingTable().getName());
    }
}
