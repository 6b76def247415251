package com.lantelio.jintegra;

import com.lantelio.spi.DefaultLogger;
import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log
{
	static Class loggerClass = Logger.class;
	static Class fallbackLoggerClass = DefaultLogger.class;
	private static Logger logger = (Logger) Manager.get(Log.loggerClass==null?(Log.loggerClass = loadClass(decodeString(""))) : Log.loggerClass, Log.fallbackLoggerClass == null?(Log.fallbackLoggerClass = loadClass(decodeString(""))): Log.fallbackLoggerClass);

	static final int
		LEVEL_NONE = 0,
		LEVEL_ERROR = 1,
		LEVEL_INFO = 2,
		LEVEL_DEBUG = 3;

	// Prefixes written in front of each logged message, by level.
	static final String levelPrefixes[] = { "", decodeString(""), decodeString(""), decodeString("")};
	static final String levelNames[] = { decodeString(""), decodeString(""), decodeString(""), decodeString("")};

	static SimpleDateFormat timestampFormat = new SimpleDateFormat(decodeString(""));

	static final boolean alwaysLogToFile = true;
	static final boolean alwaysLogToConsole = true; 

	static int logLevel = LEVEL_DEBUG;
	static long flushThreshold = 0;
	static long messageCount = 0;
	static String logFileName;
	static boolean showFreeMemory = DebugSettings.showFreeMemory();
	
	static boolean isDebugLevel()
	{
		return logLevel >= LEVEL_DEBUG;
	}

	public static boolean verbose = false;

	static
	{
		flushThreshold = DebugSettings.getFlushThreshold();
		String fileName = DebugSettings.getLogFileName();
		int level = DebugSettings.getLogLevel();
		if (level != LEVEL_NONE)
		{
			if (fileName != null)
			{
				logImmediately(level, fileName);
				if (Dispatch.controlFlag != 0)
					logImmediately(level, System.err);
			}
			else			{
				logImmediately(level, System.err);
			}
		}
	}
	
	/**
	 * Sets the log level and directs the log output to the named file.
	 * When a flush threshold or timestamp suffixes are in use, a timestamp is inserted before the file's extension.
	 * @param logLevel Controls which messages are logged.
	 */
	public static void logImmediately(int logLevel, String logFileName)
	{
		Log.logFileName = logFileName;

		try
		{
			if (flushThreshold != 0 || DebugSettings.useTimestampSuffix())
			{
				int i = logFileName.lastIndexOf('.');
				if (i >= 0)
				{
					String extension = logFileName.substring(i);
					logFileName = logFileName.substring(0, i) + timestampSuffix() + extension;
				}
			}
			logDebug(decodeString("")+logFileName);

			logImmediately(logLevel, new PrintStream(new FileOutputStream(logFileName)));
		}
		catch (IOException ex)
		{
			System.err.println(Messages.translate(Messages.CANNOT_CREATE_LOG_FILE, ex));
		}
	}

	/**
	 * Returns the current time formatted as a suffix for log file names.
	 */
	private static String timestampSuffix()
	{
		return new SimpleDateFormat(decodeString("")).format(new Date());
	}

	/**
	 * Sets the log level and directs the log output to the specified stream, then writes a header
	 * describing the runtime environment.
	 */
	public static synchronized void logImmediately(int logLevel, PrintStream p)
	{
		if (0 <= logLevel && logLevel <= LEVEL_DEBUG)
		{
			if (p == System.err)
			{
				logDebug(decodeString(""));
			}

			if (p == System.out)
			{
				logDebug(decodeString(""));
			}

			Log.logLevel = logLevel;
			logger.suggestOutput(p);
			logger.println(LEVEL_INFO, decodeString("")+BuildInfo.buildId+decodeString("")+new Date()+decodeString("")+Log.logLevel+decodeString("")+levelNames[Log.logLevel]+"");
			logger.println(LEVEL_INFO, decodeString("")+Dispatch.runtimeInfo);
			try
			{
				ClassLoader classLoader = new Object().getClass().getClassLoader();
				logger.println(LEVEL_INFO, decodeString("")+ (classLoader == null? decodeString(""):classLoader));
			}
			catch (Throwable t)
			{
				logger.println(LEVEL_INFO, decodeString(""));
			}
			try
			{	logger.println(LEVEL_INFO, decodeString("")+System.getProperty(decodeString("")));
				logger.println(LEVEL_INFO, decodeString("")+System.getProperty(decodeString("")));
				logger.println(LEVEL_INFO, decodeString("")+System.getProperty(decodeString("")));
				logger.println(LEVEL_INFO, decodeString("")+System.getProperty(decodeString("")));
				logger.println(LEVEL_INFO, decodeString("")+System.getProperty(decodeString(""))+""+System.getProperty(decodeString(""))+""+System.getProperty(decodeString("")));
			}
			catch (Throwable t)
			{
				logger.println(LEVEL_INFO, decodeString(""));
			}
		}
		else
			throw new RuntimeException(Messages.LOG_IMMEDIATELY_INVALID_LOG_LEVEL);
	}

	/**
	 * Logs a message at LEVEL_ERROR.
	 */
	static void logError(String message)
	{
		log(LEVEL_ERROR, message);
	}

	// The forms callers use: errors and warnings at LEVEL_ERROR, as logError logs.
	static void log(String message)
	{
		logError(message);
	}

	static void error(String message)
	{
		logError(message);
	}

	static void warn(String message)
	{
		logError(message);
	}

	static void logWarning(String message)
	{
		logError(message);
	}

	static void info(String message)
	{
		log(LEVEL_INFO, message);
	}

	static void trace(String message)
	{
		logDebug(message);
	}

	/**
	 * Logs a message at LEVEL_DEBUG.
	 */
	static void logDebug(String str)
	{
		log(LEVEL_DEBUG, str);
	}

	/**
	 * Captures a stack trace from the current point and appends it to the log.
	 */
	public static void printStackTrace()
	{
		try
		{
			throw new Exception(Messages.DELIBERATE_EXCEPTION);
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			logDebug(sw.toString());
		}
	}

	/**
	 * Captures a stack trace for the specified exception and logs it
	 */
	public static void printStackTrace(Throwable exception)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		pw.flush();
		logDebug(sw.toString());
	}

	// Reopens the log file once the number of logged messages reaches the threshold.
	private static synchronized void flushIfDue()
	{
		messageCount++;
		if (messageCount >= flushThreshold && logFileName != null)
		{
			messageCount = 0;
			logImmediately(logLevel, logFileName);
		}
	}

	public static void log(int level, String str)
	{
		if (logger != null && logLevel >= level)
		{
			if (flushThreshold != 0)
				flushIfDue();

			String usage;
			if (showFreeMemory)
				usage = decodeString("")+Runtime.getRuntime().freeMemory()+"";
			else
				usage = "";

			logger.println(level, System.currentTimeMillis()+usage+" "+levelPrefixes[level]+str);
		}
	}

	public static void flush()
	{
		logger.flush();
	}

	
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    private static String decodeString(String x) {
        char chars[]=x.toCharArray();
        for(int i=0,n=chars.length;i<n;chars[i]=(char)(chars[i]^(switch(i%5){
        case 0: yield 44;
        case 1: yield 48;
        case 2: yield 1;
        case 3: yield 116;
        default: yield 55;
    })),i++);
        return new String(chars);
    }
}
