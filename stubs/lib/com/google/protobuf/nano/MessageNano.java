// Stand-in for protobuf-nano's MessageNano: the base of generated messages, which write their
// fields in the protobuf wire format.
package com.google.protobuf.nano;

import java.io.IOException;

public abstract class MessageNano {
    protected volatile int cachedSize = -1;

    /** Computes the size of the message and keeps it for the message's length prefix. */
    public int getSerializedSize() {
        cachedSize = computeSerializedSize();
        return cachedSize;
    }

    /** Size of fields that a subclass adds nothing to; there are none here. */
    protected int computeSerializedSize() {
        return 0;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    }

    public static byte[] toByteArray(MessageNano msg) {
        byte[] result = new byte[msg.getSerializedSize()];
        try {
            msg.writeTo(CodedOutputByteBufferNano.newInstance(result));
        } catch (IOException e) {
            throw new RuntimeException("Serializing to a byte array threw an IOException", e);
        }
        return result;
    }
}
