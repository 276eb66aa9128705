package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;

/**
 * The commitment-type-indication attribute: each value is one DER CommitmentTypeIndication,
 * kept as read and written back as it is.
 */
public class TElCMSCommitmentTypeIndication extends TElCMSProperty
{
    protected TElByteArrayList FValues = new TElByteArrayList();

    public final void clear()
    {
        FValues.clear();
    }

    public final void setValues(TElByteArrayList Values)
    {
        FValues.clear();
        // Values are deep-copied both ways, so caller lists and the attribute share no arrays.
        // Each call replaces the target's contents.
        for (int i = 0; i < Values.getCount(); i++)
            FValues.add(SBUtils.cloneArray(Values.getItem(i)));
    }

    public final void getValues(TElByteArrayList Values)
    {
        Values.clear();
        for (int i = 0; i < FValues.getCount(); i++)
            Values.add(SBUtils.cloneArray(FValues.getItem(i)));
    }
}
