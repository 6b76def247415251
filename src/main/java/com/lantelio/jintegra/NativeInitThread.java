package com.lantelio.jintegra;

/**
 * Runs NativeObjRef.initializeCOM on a daemon thread that stays alive afterwards. <br>
 * Callers wait until that call has finished and receive its result.
 */

public class NativeInitThread implements Runnable
{
	/**
	 * Created only by startInitThread.
	 */
	private NativeInitThread(int reserved, boolean v, boolean l, boolean n, boolean rot, boolean client)
	{
		mode = reserved;
		flagV = v;
		flagL = l;
		flagN = n;
		flagD = rot;
		flagE = client;
	}

	/**
	 * Calls the native initialization, wakes up waiting callers and then keeps the thread alive.
	 */
	public void run()
	{
		try
		{
			Log.info(decryptString(""));
			result = NativeObjRef.initializeCOM(mode, flagV, flagL, flagN, flagD, flagE);
		}
		catch (Throwable x)
		{
			Log.error(Messages.translate(Messages.ERROR_CALLING_INITIALIZE_COM, x));
		}
		initDone = true;
		synchronized (lock)
		{
			lock.notifyAll();
		}
		try
		{
			/*
			 * Keeps this thread alive; it ends only when interrupted.
			 */
			while (true)
			{
				Thread.sleep(100000);
			}
		}
		catch (InterruptedException x)
		{
		}
	}

	static String startInit(int reserved, boolean v) throws InterruptedException
	{
		return startInitThread(reserved, v, false, false, false, false);
	}

	static String startInitThread(int reserved, boolean v, boolean l, boolean n, boolean rot, boolean client)
			throws InterruptedException
	{
		boolean controlFlagSet = Dispatch.controlFlag != 0;
		String retStr = "";
		if (initDone)
			retStr = result;
		else
		{
			synchronized (lock)
			{
				if (!initDone)
				{
					Thread t = new Thread(new NativeInitThread(reserved, v, l, n, rot, client));
					t.setDaemon(true);
					t.setName(decryptString(""));
					t.start();
					while (!initDone || controlFlagSet)
					{
						lock.wait();
					}
				}
				retStr = result;
			}
		}
		return retStr;
	}

	/*
	 * Arguments passed to NativeObjRef.initializeCOM
	 */
	int mode;
	boolean flagV;
	boolean flagL;
	boolean flagN;
	boolean flagD;
	boolean flagE;

	static Object lock = new Object();
	static volatile boolean initDone = false;
	static String result = null;

	/*
	 * Decodes a string obfuscated with a repeating five-character XOR key.
	 */
	private static String decryptString(String crypt)
	{
		int xor = 0;
		char[] carray = crypt.toCharArray();
		for (int i = 0, n = carray.length; i < n; i++)
		{
			switch (i % 5)
			{
				case 0:
					xor = 'C';
					break;
				case 1:
					xor = 'X';
					break;
				case 2:
					xor = '"';
					break;
				case 3:
					xor = 'c';
					break;
				case 4:
					xor = 'V';
					break;
			}
			carray[i] = (char) (carray[i] ^ xor);
		}
		return new String(carray);
	}

}
