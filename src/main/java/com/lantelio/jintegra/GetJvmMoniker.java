package com.lantelio.jintegra;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;

/**
 * Builds a moniker through which clients can reach a JVM listening on a
 * given host and port.
 */
public class GetJvmMoniker {

	/**
	 * Prints the moniker and, where a clipboard is available, copies a script
	 * using it to the clipboard.
	 * 
	 * @param argv
	 *            two elements are taken: the JVM's host name and the TCP port
	 *            it is listening on.
	 */
	public static void main(String[] argv) throws Exception {
		if (argv.length != 2) {
			System.out.println(Messages.HOST_NAME_AND_PORT_NUMBER_MISSING);
			return;
		}
		final String host = argv[0];
		final int port = new Integer(argv[1]).intValue();

		BindingTable bindings = new BindingTable();

		bindings.addBinding(7, host + "[" + port + "]");
		// Allow NT auth at least.
		bindings.addSecurityBinding(10, 65535, "");
		bindings.addSecurityBinding(0, 0, "");

		NDROutputStream ndr = new NDROutputStream(true, null);
		StdObjRef.writeObjRef(ndr, InterfaceIds.IID_IDISPATCH, 4096L, 0L,
				OxidResolverService.localOxid, Jvm.oid, InterfaceIds.ACTIVATOR_IPID, bindings);

		byte[] objRefBytes = ndr.getBuffer();
		String res = decodeString("");
		res += Base64.encode(objRefBytes) + "";

		String moniker = decodeString("");
		moniker += decodeString("") + host + decodeString("");
		moniker += decodeString("") + port + decodeString("");
		moniker += decodeString("");
		moniker += decodeString("") + res + decodeString("");
		moniker += decodeString("");
		moniker += decodeString("");

		System.out.println(moniker);

		String scriptCallout = decodeString("") + res + decodeString("");
		scriptCallout += decodeString("");

		if (!GraphicsEnvironment.isHeadless()) {
			StringSelection selection = new StringSelection(scriptCallout);

			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					selection, null);

			System.out.println(decodeString(""));
			if (Dispatch.flowControl != 0)
				System.out.println(decodeString(""));
		} else {
			System.out.println(decodeString(""));
		}

		System.exit(0);
	}

	public static String get(String host, int port) throws IOException {
		BindingTable bindings = new BindingTable();

		bindings.addBinding(7, host + "[" + port + "]");
		// Allow NT auth at least.
		bindings.addSecurityBinding(10, 65535, "");
		bindings.addSecurityBinding(0, 0, "");

		NDROutputStream ndr = new NDROutputStream(true, null);
		StdObjRef.writeObjRef(ndr, InterfaceIds.IID_IDISPATCH, 4096L, 0L,
				OxidResolverService.localOxid, Jvm.oid, InterfaceIds.ACTIVATOR_IPID, bindings);
		byte[] objRefBytes = ndr.getBuffer();

		String moniker = decodeString("");
		moniker += Base64.encode(objRefBytes) + "";
		return moniker;
	}

	private static String decodeString(String in) {
		char[] chars = in.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 3;
				break;
			case 1:
				key = 62;
				break;
			case 2:
				key = 59;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 72;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		return new String(chars);
	}

}
