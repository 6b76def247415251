import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.EventsTest;

import java.io.IOException;

/**
 * The class of the sinks of EventsTest's source interface, in the default package, named after the interface's
 * id (ObjectProxy.listenerClassName), as the type-library tool writes it for a listener: a Dispatch that
 * implements the listener and calls the sink by name.
 */
public class c0ffee13_1111_4222_8333_444455556666 extends Dispatch implements EventsTest.TickListener {
    public c0ffee13_1111_4222_8333_444455556666(Object sink) throws IOException {
        // The sink is handed to Dispatch, which the ticked call below addresses by name.
        super(sink, (String) null);
    }

    public void ticked(int count) {
        try {
            // Boxes count into an Integer and calls the sink's ticked method by name.
            invoke("ticked", new Object[] {count});
        } catch (IOException e) {
            // ticked cannot throw IOException, so a failed call is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
