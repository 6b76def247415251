/*
 * Opens a client TCP socket, sets its read timeout and TCP_NODELAY option, and starts a daemon
 * thread that runs a new PDUManagerImpl built from the feedable and the socket. It then returns
 * the socket's output stream. It is written as a PrivilegedExceptionAction, so run's IOException
 * can pass through.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class SocketOpener implements PrivilegedExceptionAction
{
  private final PDUManagerImpl manager;
  private final int localPort;
  private final String host;
  private final int port;
  private final int timeout;
  private final PDUFeedable feedable;

  SocketOpener(PDUManagerImpl manager, int localPort, String host, int port, int timeout, PDUFeedable feedable)
  {
    this.manager = manager;
    this.localPort = localPort;
    this.host = host;
    this.port = port;
    this.timeout = timeout;
    this.feedable = feedable;
  }

  public Object run() throws IOException
  {
    // A localPort of -1 lets the system choose the local port; any other value binds to that port
    // on the local host's address.
    Socket socket = localPort == -1 ? new Socket(host, port) : new Socket(host, port, InetAddress.getLocalHost(), localPort);
    socket.setSoTimeout(timeout);
    socket.setTcpNoDelay(PDUManagerImpl.isTcpNoDelay());

    // When configured, the thread is put in the main thread group. A SecurityException there is
    // logged, and the thread is then started in the default group instead.
    if (DebugSettings.useMainThreadGroup())
    {
      try
      {
        Thread t = new Thread(ExecutorWorker.getMainThreadGroup(), new PDUManagerImpl(feedable, socket, null),
            decodeString(""));
        t.setDaemon(true);
        t.start();
        return socket.getOutputStream();
      }
      catch (SecurityException ex)
      {
        Log.log(Log.LEVEL_DEBUG, decodeString("") + ex.getMessage());
      }
    }

    Thread t = new Thread(new PDUManagerImpl(feedable, socket, null), decodeString(""));
    t.setDaemon(true);
    t.start();

    return socket.getOutputStream();
  }

  /**
   * XORs each character with the key for its position; an empty input returns an empty string.
   */
  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();

    for (int i = 0, n = chars.length; i < n; ++i)
    {
      chars[i] ^= keyFor(i);
    }

    return new String(chars);
  }

  /**
   * The key depends only on i % 5, so it repeats every five characters.
   */
  private static int keyFor(int i)
  {
    switch (i % 5)
    {
    case 0:
      return 0x56;
    case 1:
      return 0x5F;
    case 2:
      return 0x60;
    case 3:
      return 0x29;
    default:
      return 0x35;
    }
  }
}
