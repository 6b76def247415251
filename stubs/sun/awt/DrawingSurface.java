// Stand-in: the JDK 1.x interface of an AWT peer that hands out its drawing surface (no longer in the JDK);
// only for compiling CanvasHandleGetter with --release 8.
package sun.awt;

public interface DrawingSurface {
    DrawingSurfaceInfo getDrawingSurfaceInfo();
}
