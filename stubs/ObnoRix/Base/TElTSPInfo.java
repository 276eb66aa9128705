/* Stand-in for ObnoRix.Base.TElTSPInfo (absent here): the fields of a time-stamp token's TSTInfo
   (RFC 3161) that the callers read. TElClientTSPInfo fills them from a token; a server sets them
   for the token it makes. */
package ObnoRix.Base;

import java.util.Date;

public class TElTSPInfo extends TSBBaseObject {
    /** genTime; before a token is read, the empty date (OLE date 0), as the callers test for. */
    protected Date FTime = SBUtils.dateTimeFromOADate(0.0);
    protected byte[] FSerialNumber = new byte[0];
    protected byte[] FNonce = new byte[0];
    /** Accuracy; set once any of its parts is given. */
    protected int FAccuracySec;
    protected int FAccuracyMilli;
    protected int FAccuracyMicro;
    protected boolean FAccuracySet;
    /** The TSA's name (a directory name). */
    protected TElGeneralName FTSAName = new TElGeneralName();

    public TElTSPInfo() {
    }

    /** The time at which the TSA made the token. */
    public Date getTime() {
        return FTime;
    }

    public void setTime(Date Value) {
        FTime = Value;
    }

    /** serialNumber, as the big-endian octets of the INTEGER. */
    public byte[] getSerialNumber() {
        return SBUtils.cloneArray(FSerialNumber);
    }

    public void setSerialNumber(byte[] Value) {
        FSerialNumber = SBUtils.cloneArray(Value);
    }

    /** nonce, as the content octets of the INTEGER. */
    public byte[] getNonce() {
        return SBUtils.cloneArray(FNonce);
    }

    public void setNonce(byte[] Value) {
        FNonce = SBUtils.cloneArray(Value);
    }

    public boolean getAccuracySet() {
        return FAccuracySet;
    }

    public int getAccuracySec() {
        return FAccuracySec;
    }

    public void setAccuracySec(int Value) {
        FAccuracySec = Value;
        FAccuracySet = true;
    }

    public int getAccuracyMilli() {
        return FAccuracyMilli;
    }

    public void setAccuracyMilli(int Value) {
        FAccuracyMilli = Value;
        FAccuracySet = true;
    }

    public int getAccuracyMicro() {
        return FAccuracyMicro;
    }

    public void setAccuracyMicro(int Value) {
        FAccuracyMicro = Value;
        FAccuracySet = true;
    }

    public TElGeneralName getTSAName() {
        return FTSAName;
    }

    /** Whether the TSA's name holds a name. */
    public boolean getTSANameSet() {
        return FTSAName.getDirectoryName().getCount() > 0;
    }
}
