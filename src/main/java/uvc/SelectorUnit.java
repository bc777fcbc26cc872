/*
 * Wraps a selector unit descriptor's bytes and leaves all parsing to Entity.
 */
package uvc;

import java.nio.ByteBuffer;

/**
 * Video Control selector unit.
 */
public class SelectorUnit extends Entity {

    public SelectorUnit(ByteBuffer buffer) {
        super(buffer);
    }
}
