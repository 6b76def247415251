package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OxidResolverService {
	// RPC Interface Identifier
	private static final Uuid resolverUuid;

	static final long localOxid = 7021788454466775370L;
	int instanceSeed = 117669;

	static boolean busy;

	static boolean closed;

	static OxidResolverService instance;

	// Bindings advertised by this service
	private static BindingTable bindings;

	// Exporter
	static OxidTable exporter;

	// Ping sets, keyed by set id
	private static Hashtable pingSets;

	// Source of new ping set ids
	private static final SecureRandom setIdSource = new SecureRandom();

	// Client uuid
	static Uuid clientUuid;

	// Exported objects
	private static Hashtable exportedObjects;

	static {
		resolverUuid = new Uuid(decode(""));
		busy = false;
		closed = false;
		instance = new OxidResolverService();

		// Set up the bindings
		DcomConnectionHandler.init(-1);
		bindings = new BindingTable();
		// String bindings to the server side
		String strings[] = DcomConnectionHandler.getStringBindings();
		for (int i = 0; i < strings.length; i++)
			bindings.addBinding(BindingTable.TYPE_STRING, strings[i]);
		bindings.addSecurityBinding(10, 65535, "");
		bindings.addSecurityBinding(0, 0, "");

		// Create exporter
		exporter = new OxidTable(bindings);

		// Ping sets
		pingSets = new Hashtable();

		// Init client uuid
		clientUuid = new Uuid();

		// Init exported objects table
		exportedObjects = new Hashtable();
	}

	static BindingTable getBindings() {
		return bindings;
	}

	// Handle an incoming RPC call and send back the response
	void handleCall(ServerPduHandler connection, PacketReader stub,
			int opnum, long callId,
			int contextId,
			Uuid interfaceId, Uuid causalityId, int authPadLength, PrintStream log) {

		try {

			NDROutputStream response = new NDROutputStream(true, log);
			response.setResponse(true);

			switch (opnum) {
				case 0 :
					resolveOxid2(stub, response, false);
					break;

				case 1 :
					simplePing(stub, response);
					break;

				case 2 :
					handleComplexPing(stub, response);
					break;

				case 3 :
					// Returns a success status without further work
					Log.log(Log.LEVEL_INFO, decode(""));
					stub.begin(decode(""));
					stub.end();

					response.begin(decode(""));
					response.writeInt(0L, decode(""), decode(""));
					response.end();
					break;

				case 4 :
					resolveOxid2(stub, response, true);
					break;

				case 5 :
					serverAlive2(stub, response);
					break;

				default :
					Log.log(Log.LEVEL_DEBUG, Messages
									.translate(
											Messages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED,
											Integer.toString(opnum)));

					throw new OffsetIOException(0x6D1L);
			}

			connection.sendFragments(response, callId, contextId, 0L);

		} catch (OffsetIOException rpce) {
			connection.sendFault(rpce, callId, contextId);
			return;
		} catch (IOException e) {
			// RPC_X_BAD_STUB_DATA: the caller gets a fault rather than no answer
			connection.sendFault(new OffsetIOException(0x6F7L), callId, contextId);
			return;
		}
	}

	static void dumpState(PrintStream log) {
		log.println(decode("") + pingSets.size());
		log.println(decode("") + exportedObjects.size());
	}

	// Look up a ping set by id and ping its objects
	private void simplePing(PacketReader request, NDROutputStream response)
			throws IOException {
		request.begin(decode(""));
		long setId = request.readHyper(decode(""),
				decode(""));
		request.end();

		Log.log(Log.LEVEL_INFO, decode("") + setId);

		Vector oids = (Vector) pingSets.get(new Long(setId));

		response.begin(decode(""));
		if (oids == null) {
			// Unknown set: answer with status 1
			Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.
					REQUEST_RECEIVED_ON_UNKNOWN_SET, decode(""),
					Long.toString(setId)));
			response.writeInt(1L, decode(""),
					decode(""));
			response.end();
			return;
		}

		pingObjects(setId, oids);

		response.writeInt(0L, decode(""), decode(""));
		response.end();
	}
	
	private void pingObjects(long setId, Vector oids) {
		for (Enumeration e = oids.elements(); e.hasMoreElements();) {
			Long oid = (Long) e.nextElement();
			ObjectEntry obj = OxidTable
					.getById(oid);
			if (obj != null) {
				Log.log(Log.LEVEL_DEBUG, decode("") + oid
						+ decode("") + obj + "");
				obj.touch();
			}
		}
	}

	private void handleComplexPing(PacketReader request, NDROutputStream response)
			throws IOException {
		PingSetUpdate complex = new PingSetUpdate();
		complex.readBody(request);
		long sid = complex.getPingId();

		Log.log(Log.LEVEL_INFO, decode("") + sid);

		Vector oids = null;
		if (sid == 0L) {
			// Creating a new ping set
			sid = newSetId();
			oids = new Vector();
			Log
					.log(2, decode("")
							+ sid);
			pingSets.put(new Long(sid), oids);
		}
		else {
			// Lookup an existing ping set with this id
			oids = (Vector) pingSets.get(new Long(sid));

			if (oids == null) {
				Log.log(Log.LEVEL_ERROR, Messages.translate(
						Messages.
								REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT,
						decode(""), Long.toString(sid)));
				oids = new Vector();
				Log.log(Log.LEVEL_INFO,
						decode("") + sid);
				pingSets.put(new Long(sid), oids);
			}
		}

		Vector added = complex.getAdd();
		Vector removed = complex.getDel();

		// Add the new objects
		for (Enumeration e = added.elements(); e.hasMoreElements();) {
			Object oid = e.nextElement();
			Log.log(Log.LEVEL_DEBUG, decode("") + oid
					+ decode("") + sid);
			oids.addElement(oid);
		}

		// Ping whole set
		pingObjects(sid, oids);

		// Remove the deleted objects
		for (Enumeration e = removed.elements(); e.hasMoreElements();) {
			Object oid = e.nextElement();
			Log.log(Log.LEVEL_DEBUG, decode("") + oid
					+ decode("") + sid);
			oids.removeElement(oid);
		}

		// Return the ping set number in response
		complex.setPingId(sid);
		complex.writeStop(response, 0L);
	}

	private static long newSetId() {
		long id;
		do {
			id = setIdSource.nextLong();
		} while (id == 0L || pingSets.containsKey(new Long(id)));
		return id;
	}

	private void resolveOxid2(PacketReader request, NDROutputStream response,
			boolean extended)
			throws IOException {
		String header = decode("")
				+ (extended ? "" : "") + decode("");

		request.begin(header + decode(""));
		// Read the oxid itself first
		long oxid = request.readHyper(decode(""), decode(""));
		// Read the number of requested protocols
		int nreqprots = request.readUnsignedShort(decode(""), decode(""));
		request.readInt(decode(""),
				decode(""));
		for (int i = 0; i < nreqprots; i++) {
			// Requested protocol id, ignored
			request.readUnsignedShort(decode(""), decode("") + i + "");
		}
		request.end();

		// Response header
		response.begin(header + decode(""));
		long status = 0L;
		if (oxid != OxidTable.getStartMillis() && oxid != localOxid) {
			Log.log(Log.LEVEL_ERROR, Messages.translate(
					Messages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, header,
					Long.toHexString(oxid)));
			// OR_INVALID_OXID
			status = 0x776L;
		}

		Log.log(Log.LEVEL_INFO, header + decode("") + oxid);

		BindingTable oxidBindings = OxidTable.getBindings();

		Log.log(Log.LEVEL_DEBUG, header + decode("") + oxidBindings);

		// Marshal the bindings as a top level pointer
		response.writeInt(response.getOffset(),
				decode(""), decode(""));
		response.writeInt(oxidBindings.size() - 2,
				decode(""),
				decode(""));
		oxidBindings.write(response);
		// Marshal the authentication hint
		response.writeUuid(OxidTable.getProcessUuid(),
				decode(""));

		response.writeInt(1L,
				decode(""),
				decode(""));

		// Version 5.2 for the extended call
		if (extended) {
			response.begin(decode(""));
			response.writeUnsignedShort(5,
					decode(""), decode(""));
			response.writeUnsignedShort(2,
					decode(""), decode(""));
			response.end();
		}

		response.writeInt(status, decode(""),
				decode(""));
		response.end();

		return;
	}

	// ServerAlive2 (MS-DCOM 3.1.2.5.1.6): the COM version, the resolver's bindings and a reserved word
	private void serverAlive2(PacketReader request, NDROutputStream response)
			throws IOException {
		request.begin(decode(""));
		request.end();

		response.begin(decode(""));
		response.writeUnsignedShort(5, decode(""), decode(""));
		response.writeUnsignedShort(2, decode(""), decode(""));
		response.writeInt(response.nextReferentId(), decode(""), decode(""));
		response.writeInt(bindings.size() - 2, decode(""), decode(""));
		bindings.write(response);
		response.writeInt(0L, decode(""), decode(""));
		response.writeInt(0L, decode(""), decode(""));
		response.end();
	}

	// XOR-decodes an embedded string
	private static String decode(String in) {
		char[] out = in.toCharArray();
		int length = out.length;
		char b = 8;
		for (int pos = 0; pos < length; pos++) {
			switch (pos % 5) {
				case 0 :
					b = 'D';
					break;

				case 1 :
					b = 'B';
					break;

				case 2 :
				case 3 :
					b = '0';
					break;

				case 4 :
					b = 8;
					break;
			}

			out[pos] ^= b;
		}
		return new String(out);
	}
}
