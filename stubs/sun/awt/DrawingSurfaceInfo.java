// Stand-in: the JDK 1.x interface of a peer's drawing surface, locked while its native surface is read (no longer
// in the JDK); only for compiling CanvasHandleGetter with --release 8.
package sun.awt;

public interface DrawingSurfaceInfo {
    void lock();

    void unlock();

    Object getSurface();
}
