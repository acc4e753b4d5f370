/*
 * Defines a protobuf nano message of four int32 fields and one int64 duration, numbered 1 to 5,
 * used as field 2 of the carrier setup message. clear resets every field to zero, and writeTo
 * emits each non-zero field in field-number order. computeSerializedSize counts the bytes of
 * exactly those fields, so a reader sees omitted fields as zero.
 */
package com.google.android.carriersetup.nano;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class CarrierSetupProtos$VerizonCarrierSetup extends MessageNano
{
    public int activationResult;
    public long duration;
    public int pco;
    public int purpose;
    public int reasonCode;

    public CarrierSetupProtos$VerizonCarrierSetup() {
        this.clear();
    }

    public CarrierSetupProtos$VerizonCarrierSetup clear() {
        this.purpose = 0;
        this.pco = 0;
        this.activationResult = 0;
        this.reasonCode = 0;
        this.duration = 0L;
        // -1 tells the base class that the size must be computed again after the reset.
        super.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(final CodedOutputByteBufferNano codedOutputByteBufferNano) throws IOException
    {
        final int purpose = this.purpose;
        // Fields equal to zero are left out, matching the default a reader assumes; any change to
        // these conditions must be mirrored in computeSerializedSize.
        if (purpose != 0) {
            codedOutputByteBufferNano.writeInt32(1, purpose);
        }
        final int pco = this.pco;
        if (pco != 0) {
            codedOutputByteBufferNano.writeInt32(2, pco);
        }
        final int activationResult = this.activationResult;
        if (activationResult != 0) {
            codedOutputByteBufferNano.writeInt32(3, activationResult);
        }
        final int reasonCode = this.reasonCode;
        if (reasonCode != 0) {
            codedOutputByteBufferNano.writeInt32(4, reasonCode);
        }
        final long duration = this.duration;
        // Duration is encoded as a varint; e.g. a duration of 300 needs two varint bytes plus a
        // one-byte tag for field 5, three bytes in all.
        if (duration != 0L) {
            codedOutputByteBufferNano.writeInt64(5, duration);
        }
        super.writeTo(codedOutputByteBufferNano);
    }

    @Override
    protected int computeSerializedSize() {
        int n = super.computeSerializedSize();
        final int purpose = this.purpose;
        if (purpose != 0) {
            n += CodedOutputByteBufferNano.computeInt32Size(1, purpose);
        }
        final int pco = this.pco;
        if (pco != 0) {
            n += CodedOutputByteBufferNano.computeInt32Size(2, pco);
        }
        final int activationResult = this.activationResult;
        if (activationResult != 0) {
            n += CodedOutputByteBufferNano.computeInt32Size(3, activationResult);
        }
        final int reasonCode = this.reasonCode;
        if (reasonCode != 0) {
            n += CodedOutputByteBufferNano.computeInt32Size(4, reasonCode);
        }
        final long duration = this.duration;
        if (duration != 0L) {
            n += CodedOutputByteBufferNano.computeInt64Size(5, duration);
        }
        return n;
    }
}
