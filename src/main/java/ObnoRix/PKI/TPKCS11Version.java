/*
 * Holds a two-byte major and minor version as a TElDynStruct that writes and reads Major, then
 * Minor, one byte each; TPKCS11TokenInfo embeds two of these.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElDynStruct;

public class TPKCS11Version extends  TElDynStruct 
{
    public byte Major;
    public byte Minor;

	protected void doSerialize()  
    {
        writeByte((byte)( Major & 0xFF ));
        writeByte((byte)( Minor & 0xFF ));
    }

	protected void doDeserialize()  
    {
        Major = (byte)((readByte()) & 0xFF);
        Minor = (byte)((readByte()) & 0xFF);
    }

	public TPKCS11Version(int Alignment ,int PointerSize ,int LongIntSize  ) 
    {
        super(Alignment ,PointerSize ,LongIntSize  );
        // Both fields are single bytes, so the widest field length is 1.
        FMaxFieldLength = 1;
    }

	@Override
	public void Destroy() 
    {
        super.Destroy();
    }

	public TPKCS11Version() 
    {
    }

	public static void fpc_init_typed_consts_helper()
	{
	}

    static
    {
        fpc_init_typed_consts_helper();
    }
}
