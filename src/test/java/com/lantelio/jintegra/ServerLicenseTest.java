package com.lantelio.jintegra;

import java.net.ServerSocket;

import com.dorrotor.license.LicenseException;

import org.junit.Test;

public class ServerLicenseTest {
    // in a JVM of its own, where no test class has called PDUManagerImpl.licenseClass
    @Test(expected = LicenseException.class)
    public void listenerDoesNotStartWithoutLicence() throws Exception {
        // The probe socket is closed before init, so a failure here comes from the missing
        // licence, not a taken port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DcomConnectionHandler.init(port);
    }
}
