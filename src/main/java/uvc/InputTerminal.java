/*
 * Entity whose toString prints the unsigned unit id and the low 12 bits of the 16-bit value at
 * offset 4, e.g. 0x0201 prints as "0x201".
 */
package uvc;

import java.nio.ByteBuffer;

public class InputTerminal extends Entity {

    public InputTerminal(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public String toString() {
        int type = buffer.getShort(4) & 0xfff;
        return "InputTerminal Id:" + (getUnitId() & 0xff) + " 0x" + Integer.toHexString(type);
    }

}
