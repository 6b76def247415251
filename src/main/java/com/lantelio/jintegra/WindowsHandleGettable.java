package com.lantelio.jintegra;

import java.awt.Canvas;

/**
 * Gives the Windows handle (HWND) of an AWT Canvas, for hosting a control in it.
 */
interface WindowsHandleGettable {
    /**
     * A long holds the HWND on both 32-bit and 64-bit Windows.
     */
    long getHandleForCanvas(Canvas c);
}
