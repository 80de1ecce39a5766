package com.zalrezo.mobileanjian.ipc.proto;

import java.nio.ByteBuffer;

/**
 * One frame on the socket: the package's length (4 bytes, big-endian), then the package.
 */
public class IpcMsg {
    private final Ipc.IpcPkg mPkg;

    public IpcMsg(Ipc.IpcPkg pkg) {
        mPkg = pkg;
    }

    /**
     * @return the whole frame, ready to read.
     */
    public ByteBuffer toByteBuffer() {
        byte[] data = mPkg.toByteArray();
        ByteBuffer buf = ByteBuffer.allocate(4 + data.length);
        buf.putInt(data.length).put(data).flip();
        return buf;
    }
}
