package com.lantelio.jintegra;

import java.awt.Canvas;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

/**
 * Implementation of WindowsHandleGettable interface using the sun.awt.DrawingSurface class
 * to get an HWND
 * 
 * @see sun.awt.DrawingSurface
 */
class CanvasHandleGetter implements WindowsHandleGettable
{
  private long h;

  /**
   * Get the Windows handle (HWND) for a <code>java.awt.Canvas</code> component.
   * 
   * @param c The <code>Canvas</code> component for which a Windows handle is required.
   * 
   * @return A Windows handle for the Canvas component.
   */
  public long getHandleForCanvas(Canvas c)
  {
    // get a DrawingSurfaceInfo using the Canvas peer
    DrawingSurfaceInfo drawingSurfaceInfo = ((DrawingSurface) c.getPeer()).getDrawingSurfaceInfo();
    if (drawingSurfaceInfo == null)
      throw new RuntimeException(Messages.FAILED_TO_GET_DRAWING_SURFACE_INFO);

    if (Dispatch.isEnabled(true))
    {
      // lock the drawing surface info before reading its surface

      try
      {
        drawingSurfaceInfo.lock();
        if (System.getProperty(decodeString("")).equals(decodeString(""))
            || System.getProperty(decodeString("")).equals(decodeString("")))
        {
          // handle of the canvas
          h = ((Integer) drawingSurfaceInfo.getSurface().getClass().getMethod(decodeString(""), new Class[0])
              .invoke(drawingSurfaceInfo.getSurface(), null)).longValue();

          if (Dispatch.controlFlag != 0)
          {
            // handle of the canvas
            h = ((Integer) drawingSurfaceInfo.getSurface().getClass().getMethod(decodeString(""),
                new Class[0]).invoke(drawingSurfaceInfo.getSurface(), null)).longValue();
          }
        }
        else
          // handle of the canvas
          h = ((Integer) drawingSurfaceInfo.getSurface().getClass().getMethod(decodeString(""),
              new Class[0]).invoke(drawingSurfaceInfo.getSurface(), null)).longValue();
      }
      catch (Throwable t)
      {
        // unlock on failure as well; no handle was read, so none is returned
        drawingSurfaceInfo.unlock();
        throw new RuntimeException(Messages.FAILED_TO_GET_DRAWING_SURFACE_INFO, t);
      }

      // unlock when finished
      drawingSurfaceInfo.unlock();
    }

    return h;
  }

  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();

    for (int i = 0, n = chars.length; i < n; ++i)
    {
      chars[i] ^= keyFor(i);
    }

    return new String(chars);
  }

  private static int keyFor(int i)
  {
    switch (i % 5)
    {
    case 0:
      return 0x25;
    case 1:
      return 0x3D;
    case 2:
      return 0x0A;
    case 3:
      return 0x3D;
    default:
      return 0x03;
    }
  }
}
