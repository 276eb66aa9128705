/*
 * Keeps a running 16-bit checksum over a byte stream fed in arbitrary chunks. update sums
 * little-endian 16-bit words and folds the carry back into the low half. An odd trailing byte
 * waits in FBuffer until the next chunk supplies its high byte. finish adds any pending byte and
 * then the caller's data size; clone_2 snapshots the state so two sums can continue from a shared
 * prefix.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

public class TElAuthenticodeChecksum extends TObject
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    public TElAuthenticodeChecksum()
    {
        super();
        clear();
    }

    public final void clear()
    {
        this.FBuffer = 0;
        this.FBufferUsed = false;
        this.FCurrent = 0;
    }

    public final TElAuthenticodeChecksum clone_2()
    {
        TElAuthenticodeChecksum Result = null;
        Object V = null;
        Result = new TElAuthenticodeChecksum();
        Result.FBuffer = ((short)(this.FBuffer & 0x0FFFF));
        Result.FBufferUsed = this.FBufferUsed;
        Result.FCurrent = this.FCurrent;
        return Result;
    }

    /**
     * Reads the state without changing it, so it can be called repeatedly. A pending byte counts
     * as a word with a zero high byte. DataSize is added after the last fold, so the result may
     * exceed 16 bits. For bytes 01 02 03 and finish(3): FCurrent is 0x0201, the pending byte is
     * 0x03, and the result is 0x0204 + 3 = 0x0207.
     */
    public final int finish(int DataSize)
    {
        int Result = 0;
        Result = this.FCurrent;
        if ((this.FBuffer & 0x0FFFF) != 0)
        {
            Result = Result + ((this.FBuffer & 0x0FFFF));
            // fold the carry back into the low 16 bits
            if ((Result & 0x0FFFF0000) != 0)
            {
                Result = (Result & 0x0FFFF) + ((Result & 0x0FFFF0000) >>> 16);
            }
        }
        Result = Result + DataSize;
        return Result;
    }

    public final void update(byte[] Buffer)
    {
        update(Buffer, 0, (Buffer != null) ? (Buffer.length) : (0));
    }

    /**
     * A null or empty Buffer, or a zero Count, leaves the state unchanged.
     */
    public final void update(byte[] Buffer, int Offset, int Count)
    {
        int W = 0;
        int L = 0;
        L = (Buffer != null) ? (Buffer.length) : (0);
        if ((L) == 0 || Count == 0)
        {
            return;
        }
        // A byte left from the previous call becomes the low byte, and this chunk's first byte the
        // high byte; pending 0x03 then 0x04 gives 0x0403. The 0xFFFF mask undoes the short cast's
        // sign extension when the high byte is 0x80 or more.
        if (this.FBufferUsed)
        {
            W = (short)(((Buffer[Offset] & 255)) << 8);
            W = ((short)((this.FBuffer & 0x0FFFF) | (W)) & 0x0FFFF);
            Offset++;
            Count--;
            if (W != 0)
            {
                this.FCurrent = this.FCurrent + (W);
                // FCurrent is at most 0xFFFF before a word of at most 0xFFFF is added, so one fold
                // suffices: 0xFFFF + 0x0002 = 0x10001 folds to 0x0001 + 0x1 = 0x0002.
                if ((this.FCurrent & 0x0FFFF0000) != 0)
                {
                    this.FCurrent = (this.FCurrent & 0x0FFFF) + ((this.FCurrent & 0x0FFFF0000) >>> 16);
                }
            }
            this.FBuffer = 0;
            this.FBufferUsed = false;
        }

        while (Count > 1)
        {
            W = (short)((Buffer[Offset] & 255));
            Offset++;
            W = ((short)((W) | (((short)((Buffer[Offset] & 255)) << 8))) & 0x0FFFF);
            Offset++;
            Count -= 2;
            // A zero word would leave FCurrent unchanged, so it is skipped.
            if (W == 0)
            {
                continue;
            }
            this.FCurrent = this.FCurrent + (W);
            if ((this.FCurrent & 0x0FFFF0000) != 0)
            {
                this.FCurrent = (this.FCurrent & 0x0FFFF) + ((this.FCurrent & 0x0FFFF0000) >>> 16);
            }
        }
        // An odd Count leaves one byte, which is held until the next update or finish.
        if (Count == 0)
        {
            return;
        }
        this.FBuffer = (short)(Buffer[Offset] & 255);
        this.FBufferUsed = true;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    short FBuffer;

    boolean FBufferUsed;

    int FCurrent;
}
