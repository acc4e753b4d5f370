/*
 * Defines a protobuf nano message holding a carrier number and an optional nested Verizon setup
 * message. writeTo emits field 1 as an int32 and field 2 as a length-delimited message.
 * computeSerializedSize adds up the same fields under the same conditions, so the two stay in
 * step.
 */
package com.google.android.carriersetup.nano;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class CarrierSetupProtos$CarrierSetup extends MessageNano
{
    public int carrier;
    public CarrierSetupProtos$VerizonCarrierSetup verizon;

    public CarrierSetupProtos$CarrierSetup() {
        this.clear();
    }

    public CarrierSetupProtos$CarrierSetup clear() {
        this.carrier = 0;
        this.verizon = null;
        // -1 marks the cached size as unknown, so the next size query recomputes it instead of
        // reusing a stale value.
        super.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(final CodedOutputByteBufferNano codedOutputByteBufferNano) throws IOException
    {
        final int carrier = this.carrier;
        // Zero is the default and is skipped; e.g. carrier 3 writes a one-byte tag plus a one-byte
        // varint, two bytes.
        if (carrier != 0) {
            codedOutputByteBufferNano.writeInt32(1, carrier);
        }
        final CarrierSetupProtos$VerizonCarrierSetup verizon = this.verizon;
        if (verizon != null) {
            codedOutputByteBufferNano.writeMessage(2, verizon);
        }
        super.writeTo(codedOutputByteBufferNano);
    }

    @Override
    protected int computeSerializedSize() {
        int n = super.computeSerializedSize();
        final int carrier = this.carrier;
        if (carrier != 0) {
            n += CodedOutputByteBufferNano.computeInt32Size(1, carrier);
        }
        final CarrierSetupProtos$VerizonCarrierSetup verizon = this.verizon;
        if (verizon != null) {
            n += CodedOutputByteBufferNano.computeMessageSize(2, verizon);
        }
        return n;
    }
}
