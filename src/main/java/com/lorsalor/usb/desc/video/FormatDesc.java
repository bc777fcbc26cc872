/*
 * Base for a video format descriptor whose frame descriptors are attached as children through
 * addChild and read back through getFrameDesc or getFrameList. Fields are read straight from the
 * descriptor buffer: byte 3 is the format index, and each subclass supplies the offset of the
 * default frame index and its four-character code.
 */
package com.lorsalor.usb.desc.video;

import app.media.SortComparator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import usb.descriptor.ContainerDesc;
import usb.descriptor.CsInterfaceDesc;
import usb.descriptor.Descriptor;
import usb.descriptor.Node;

public abstract class FormatDesc extends CsInterfaceDesc implements Node {

    public final ArrayList children;

    @Override
    public final List getChildren() {
        return Collections.unmodifiableList(this.children);
    }

    @Override
    public final void addChild(Descriptor descriptor) {
        this.children.add(descriptor);
    }

    public byte getDefaultFrameIndex() {
        return this.buffer.get(getDefaultFrameOffset());
    }

    public abstract int getDefaultFrameOffset();

    public abstract String getFourCc();

    public byte getFormatIndex() {
        return this.buffer.get(3);
    }

    /**
     * Scans the FrameDesc children in findChildren order and returns the first one whose frame
     * index equals b, or null when none does.
     */
    public FrameDesc getFrameDesc(byte b) {
        Iterator it = ((ArrayList) ContainerDesc.findChildren(this, FrameDesc.class)).iterator();
        while (it.hasNext()) {
            FrameDesc frameDesc = (FrameDesc) it.next();
            if (frameDesc.getFrameIndex() == b) {
                return frameDesc;
            }
        }
        return null;
    }

    public List<FrameDesc> getFrameList() {
        ArrayList frameList = ContainerDesc.findChildren(this, FrameDesc.class);
        // The TreeSet drops any frame that its comparator ranks equal to one already added, so the
        // list can be shorter than the children found.
        TreeSet treeSet = new TreeSet(new SortComparator(7));
        treeSet.addAll(frameList);
        return new ArrayList(treeSet);
    }

    public FormatDesc(ByteBuffer buffer) {
        super(buffer);
        this.children = new ArrayList();
    }

    public final String readFourCc(int offset) {
        int i = buffer.getInt(offset);
        byte[] bytes = new byte[4];
        // The int is read in the buffer's byte order and written back little-endian, so the
        // characters come out in stored order when the buffer is little-endian; the String uses
        // the platform default charset.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(i);
        return new String(bytes);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public String toString() {
        return getName() + " #" + ((int) getFormatIndex()) + " Default: " + getDefaultFrameIndex();
    }
}
