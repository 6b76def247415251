/*
 * Loads and initializes the native COM library once, then makes sure a Jvm is registered under the
 * caller's tag. Without an entry point, init registers the tag itself; with one, it starts the
 * named class's static method on a daemon thread and blocks in waitForJvm until the tag is
 * registered. waitForJvm and signalJvm share the monitor of lockClass with the static synchronized
 * methods, and initError carries any failure to waiting callers. getThunkForJvm wraps init and
 * returns a thunk for the current Jvm, or 0 on failure.
 */
package com.lantelio.jintegra;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Initializes the native COM support for an in-process server. <br>
 * When an entry point is given, its first token names a class whose static method is invoked on a daemon
 * thread with the remaining tokens as arguments.
 */

public class NativeInitInproc implements Runnable
{
	/**
	 * Created only by init to run the entry point.
	 */
	private NativeInitInproc(Method entryMethod, String[] args)
	{
		this.entryMethod = entryMethod;
		this.args = args;
	}

	/**
	 * Invokes the entry point's static method with the collected arguments.
	 */
	public void run()
	{
		try
		{
			// The argument array is wrapped in an Object[] so it reaches the method as its single
			// String[] parameter instead of being spread into separate arguments.
			entryMethod.invoke(null, new Object[]
			{ this.args });
		}
		catch (Throwable x)
		{
			Log.log(Log.LEVEL_DEBUG, decryptString("") + x + decryptString("") + args);
			// Recording the error and waking waiters makes waitForJvm throw instead of blocking
			// forever when the entry point fails.
			initError = x;
			signalJvm();
		}
	}

	/*
	 * Blocks until a Jvm is registered under the given tag; throws once init or the entry point has failed.
	 */
	static synchronized void waitForJvm(String tag)
	{
		Log.log(Log.LEVEL_DEBUG, decryptString("") + tag + decryptString(""));
		// With the control flag set, done starts false, so the caller waits for at least one
		// notification even if the tag is already registered.
		boolean done = Dispatch.controlFlag != 0 ? false : (Jvm.lookup(tag) != null);
		while (!done)
		{
			// The error is checked before every wait, so a failure recorded by init or run ends
			// the wait with a RuntimeException.
			if (initError != null)
				throw new RuntimeException(initError);
			try
			{
				(lockClass == null ? (lockClass = classForName(decryptString(""))) : lockClass).wait();
				done = Jvm.lookup(tag) != null;
			}
			catch (InterruptedException x)
			{
				// An interrupt does not abort the wait; it only re-checks the registration.
				done = Jvm.lookup(tag) != null;
			}
		}
	}

	static synchronized void signalJvm()
	{
		(lockClass == null ? (lockClass = classForName(decryptString(""))) : lockClass).notifyAll();
	}

	public static synchronized long getThunkForJvm(String entryMethod, String jvmTag)
	{
		try
		{
			// After the first call, init returns early, so repeated calls here only do the lookup
			// and create the thunk.
			init(entryMethod, jvmTag, null);
			if (Jvm.lookup(jvmTag) == null)
			{
				if (entryMethod == null || entryMethod.length() == 0)
				{
					Jvm.register(jvmTag);
					if (Dispatch.controlFlag != 0)
						waitForJvm(jvmTag);
				}
				else
				{
					waitForJvm(jvmTag);
				}
				Jvm.lookup(jvmTag);
			}
			long thunk = NativeObjectProxy.thunkFor(Jvm.current(), decryptString(""));
			Log.flush();
			return thunk;
		}
		catch (Throwable x)
		{
			// Any failure is logged with its stack trace, and the method returns 0.
			StringWriter sw = new StringWriter();
			x.printStackTrace(new PrintWriter(sw));
			Log.log(Log.LEVEL_DEBUG, sw.toString());
		}
		return 0;
	}

	public static synchronized String init(String entryPoint, String tag)
	{
		return init(entryPoint, tag, null);
	}

	public static synchronized String init(String entryPoint, String tag, String debugFile)
	{
		boolean controlFlagSet = Dispatch.controlFlag != 0;
		// The debug file is honoured only before the first init; blank names are ignored, and if
		// the file cannot be opened, output is left unchanged.
		if (debugFile != null && !initDone)
		{
			if (debugFile.trim().length() != 0)
			{
				try
				{
					java.io.PrintStream fds = new java.io.PrintStream(new java.io.FileOutputStream(debugFile));
					java.lang.System.setOut(fds);
					java.lang.System.setErr(fds);
				}
				catch (java.io.IOException e)
				{
				}
			}
		}
		initCalled = true;
		// initCalled is set on every call, but the library is loaded and initialized only on the
		// first.
		if (initDone)
		{
			return decryptString("");
		}
		initDone = true;
		Log.log(Log.LEVEL_DEBUG, decryptString(""));
		try
		{
			boolean verbose = DebugSettings.isVerbose();
			boolean network = DebugSettings.isNetwork();
			boolean limit = DebugSettings.isLimit();

			try
			{
				// The reflective call is optional, and any failure in it is ignored.
				Class.forName(decryptString("")).getMethod(decryptString("")).invoke(null);
				Log.log(Log.LEVEL_DEBUG, decryptString(""));
			}
			catch (Throwable x)
			{
			}
			System.loadLibrary(decryptString(""));
			String status = initializeCOM(verbose, network, limit);
			if (status == null)
			{
				// A null status from the native side is stored in initError so that threads
				// waiting on the tag throw instead of hanging.
				initError = new RuntimeException(Messages.FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY);
				Log.error(Messages.FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY);
				Log.flush();
				return null;
			}

			Log.log(Log.LEVEL_DEBUG, status);

			// A null or empty entry point counts as no entry point.
			boolean noEntryPoint = entryPoint == null ? true : entryPoint.length() == 0;
			if (noEntryPoint)
				Jvm.register(tag);
			if (!noEntryPoint || controlFlagSet)
			{
				Vector v = new Vector();
				StringTokenizer tokens = new StringTokenizer(entryPoint);
				// The first token is the class name, and the rest become arguments; for example,
				// "Cls a b" yields the arguments ["a","b"], and "Cls" alone yields an empty array.
				String className = tokens.nextToken();
				boolean checkTokens = !controlFlagSet;
				while (true)
				{
					if (checkTokens && !tokens.hasMoreTokens())
					{
						String argsArray[] = new String[v.size()];
						int i = 0;
						if (!controlFlagSet)
						{
							Enumeration e = v.elements();
							while (e.hasMoreElements())
							{
								argsArray[i++] = e.nextElement() + "";
							}
							// getMethod finds only public methods with a single String[]
							// parameter.
							Method entryMethod = Class.forName(className).getMethod(decryptString(""),
									argsArrayClass == null ? (argsArrayClass = classForName(decryptString("")))
											: argsArrayClass);
							Thread thread = new Thread(new NativeInitInproc(entryMethod, argsArray), decryptString(""));
							// The thread is a daemon, so the entry point does not keep the process
							// alive.
							thread.setDaemon(true);
							thread.start();
							waitForJvm(tag);
							break;
						}
					}
					checkTokens = true;
					v.addElement(tokens.nextElement());
				}
			}
			Log.flush();
			return decryptString("") + status;
		}
		catch (Throwable x)
		{
			// Storing the failure lets later waitForJvm calls throw rather than wait.
			initError = x;
			Log.error(Messages.translate(Messages.INITIALIZE_FAILED, x));
			Log.flush();
			return null;
		}
	}

	private static native String initializeCOM(boolean verbose, boolean network, boolean limit);

	private Method entryMethod;
	String[] args;
	private static boolean initDone = false;
	// what keeps the tag from being registered: the failure of init or of the entry point
	private static Throwable initError;
	static boolean initCalled = false;
	/**
	 * It defaults to this class, so wait and notifyAll use the same monitor that the static
	 * synchronized methods hold.
	 */
	static Class lockClass = NativeInitInproc.class;
	static Class argsArrayClass = String[].class;

	static Class classForName(String name)
	{
		try
		{
			// ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so the
			// field initializers and ternaries that call this need no try block.
			return Class.forName(name);
		}
		catch (ClassNotFoundException x)
		{
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

	/*
	 * Decodes a string obfuscated with a repeating five-character XOR key.
	 */
	private static String decryptString(String crypt)
	{
		int xor = 0;
		char[] carray = crypt.toCharArray();
		// Each character is XORed with a key character chosen by its position mod 5, so applying
		// the method twice returns the input.
		for (int i = 0, n = carray.length; i < n; i++)
		{
			switch (i % 5)
			{
				case 0:
					xor = 'V';
					break;
				case 1:
					xor = 0x15;
					break;
				case 2:
					xor = 'C';
					break;
				case 3:
					xor = '.';
					break;
				case 4:
					xor = 'W';
					break;
			}
			carray[i] = (char) (carray[i] ^ xor);
		}
		return new String(carray);
	}
}
