/*
 * Serializes a carrier setup record as two protocol buffer nano messages: the outer one holds a
 * carrier number and can embed the inner one as a length-delimited sub-message under field 2. Each
 * class resets itself through clear in its constructor, writes every non-default field with its
 * field number in writeTo, and repeats the same checks in computeSerializedSize so the counted
 * bytes match the written ones. Fields left at zero or null add no bytes of their own.
 */
package com.google.android.carriersetup.nano;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface CarrierSetupProtos {
    public static final class CarrierSetup extends MessageNano {
        public int carrier;
        public VerizonCarrierSetup verizon;

        public CarrierSetup() {
            clear();
        }

        public CarrierSetup clear() {
            carrier = 0;
            verizon = null;
            // Setting cachedSize to -1 marks the size cached by getSerializedSize as stale, so the
            // next size query recomputes it after the reset.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (carrier != 0) {
                // An int32 varint costs one tag byte plus its value bytes: carrier 5 takes 2
                // bytes, while a negative value is sign-extended to 10 value bytes.
                output.writeInt32(1, carrier);
            }
            if (verizon != null) {
                // The nested message goes out as tag, length prefix, then its own fields, so its
                // computed size must agree with what its writeTo emits.
                output.writeMessage(2, verizon);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (carrier != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, carrier);
            }
            if (verizon != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, verizon);
            }
            return size;
        }
    }

    public static final class VerizonCarrierSetup extends MessageNano {
        public int purpose;
        public int pco;
        public int activationResult;
        public int reasonCode;
        /**
         * duration is encoded with writeInt64 under field 5, while fields 1 to 4 use writeInt32.
         */
        public long duration;

        public VerizonCarrierSetup() {
            clear();
        }

        public VerizonCarrierSetup clear() {
            purpose = 0;
            pco = 0;
            activationResult = 0;
            reasonCode = 0;
            duration = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (purpose != 0) {
                output.writeInt32(1, purpose);
            }
            if (pco != 0) {
                output.writeInt32(2, pco);
            }
            if (activationResult != 0) {
                output.writeInt32(3, activationResult);
            }
            if (reasonCode != 0) {
                output.writeInt32(4, reasonCode);
            }
            if (duration != 0) {
                output.writeInt64(5, duration);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (purpose != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, purpose);
            }
            if (pco != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, pco);
            }
            if (activationResult != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, activationResult);
            }
            if (reasonCode != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(4, reasonCode);
            }
            // Each check here must match its twin in writeTo, or the length prefix the outer
            // message writes would disagree with the bytes that follow.
            if (duration != 0) {
                size += CodedOutputByteBufferNano.computeInt64Size(5, duration);
            }
            return size;
        }
    }
}
