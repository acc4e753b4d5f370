// Stand-in for protobuf-nano's CodedOutputByteBufferNano: writes tags, varints and
// length-delimited messages of the protobuf wire format into a byte array.
package com.google.protobuf.nano;

import java.io.IOException;

/**
 * Encodes protobuf tags, varints and length-prefixed messages into a fixed byte array; the compute
 * methods return matching sizes for allocating it first.
 */
public final class CodedOutputByteBufferNano {
    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;

    private final byte[] mBuffer;
    private int mPosition;

    private CodedOutputByteBufferNano(byte[] buffer) {
        mBuffer = buffer;
    }

    public static CodedOutputByteBufferNano newInstance(byte[] buffer) {
        return new CodedOutputByteBufferNano(buffer);
    }

    public void writeInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        // A negative int32 is written as its sign-extended 64-bit value.
        writeRawVarint64(value);
    }

    public void writeInt64(int fieldNumber, long value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        writeRawVarint64(value);
    }

    public void writeMessage(int fieldNumber, MessageNano value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        writeRawVarint64(value.getSerializedSize());
        value.writeTo(this);
    }

    public static int computeInt32Size(int fieldNumber, int value) {
        return computeTagSize(fieldNumber) + computeRawVarint64Size(value);
    }

    public static int computeInt64Size(int fieldNumber, long value) {
        return computeTagSize(fieldNumber) + computeRawVarint64Size(value);
    }

    public static int computeMessageSize(int fieldNumber, MessageNano value) {
        int size = value.getSerializedSize();
        return computeTagSize(fieldNumber) + computeRawVarint64Size(size) + size;
    }

    private void writeTag(int fieldNumber, int wireType) throws IOException {
        writeRawVarint64((fieldNumber << 3) | wireType);
    }

    private void writeRawVarint64(long value) throws IOException {
        do {
            if (mPosition == mBuffer.length) {
                // Unlike protobuf-nano, which throws its OutOfSpaceException subclass, this stub
                // throws a plain IOException.
                throw new IOException("Out of space: " + mBuffer.length + " bytes");
            }
            long rest = value >>> 7;
            mBuffer[mPosition++] = (byte) (rest == 0 ? value : (value & 0x7F) | 0x80);
            value = rest;
        } while (value != 0);
    }

    private static int computeTagSize(int fieldNumber) {
        return computeRawVarint64Size(fieldNumber << 3);
    }

    private static int computeRawVarint64Size(long value) {
        int size = 1;
        while ((value >>>= 7) != 0) {
            size++;
        }
        return size;
    }
}
