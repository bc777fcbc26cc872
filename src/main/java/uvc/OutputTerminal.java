/*
 * Entity that adds only a toString printing its unit id masked to the range 0 to 255.
 */
package uvc;

import java.nio.ByteBuffer;

public class OutputTerminal extends Entity {

    public OutputTerminal(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String toString() {
        return "OutputTerminal Id:" + (getUnitId() & 0xff);
    }

}
