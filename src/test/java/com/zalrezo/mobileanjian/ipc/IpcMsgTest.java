package com.zalrezo.mobileanjian.ipc;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;
import com.zalrezo.mobileanjian.ipc.proto.Ipc;
import com.zalrezo.mobileanjian.ipc.proto.IpcMsg;

import org.junit.Test;

import java.nio.ByteBuffer;

public class IpcMsgTest {
    @Test
    public void frameIsLengthThenPackage() throws Exception {
        Ipc.IpcPkg pkg = Ipc.IpcPkg.newBuilder().setCmd(25).addArg1(1).setFileData(ByteString.copyFrom(new byte[5000])).build();
        ByteBuffer frame = new IpcMsg(pkg).toByteBuffer();
        assertEquals(4 + pkg.getSerializedSize(), frame.capacity());
        assertEquals(frame.capacity(), frame.remaining());
        assertEquals(pkg.getSerializedSize(), frame.getInt());
        byte[] body = new byte[frame.remaining()];
        frame.get(body);
        assertEquals(pkg, Ipc.IpcPkg.parseFrom(body));
    }
}
