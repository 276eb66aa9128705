package ObnoRix.PKI;

import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * A user of one-time passwords: an id, the key secret and the password length. Subclasses add
 * their own fields, name their kind through getName and read and write themselves as XML.
 */
public abstract class TElOTPUser extends TElOTPClass
{
	protected String FUserID = "";

	/** The kind of user cls stands for, as its class method getName__fpcvirtualclassmethod__ gives it. */
	protected static String getName(Class<? extends TElOTPUser> cls)
	{
		// Looks the class method up by name on cls, so every concrete subclass must declare
		// getName__fpcvirtualclassmethod__.
		return (String) new FpcBaseProcVarType(cls, "getName__fpcvirtualclassmethod__", new Class[]{Class.class}).invokeObjectFunc(new Object[0]);
	}

	protected abstract void loadFromXML(TElXMLDOMNode Node);

	protected abstract void saveToXML(TElXMLDOMNode Node);

	public abstract TElOTPUser createInstance();

	public void assign(TElOTPUser Source)
	{
		FUserID = Source.FUserID;
		// Goes through setKeySecret rather than the field, so any override of it sees the new key.
		setKeySecret(Source.FKeySecret);
		FPasswordLen = Source.FPasswordLen;
	}

	public void clear()
	{
		FUserID = "";
		// Clearing leaves an empty key, not null. Password generation refuses both the same way.
		FKeySecret = new byte[0];
		FPasswordLen = 0;
	}

	public void setUserID(String Value)
	{
		FUserID = Value;
	}

	@Override
	public void setKeySecret(byte[] Value)
	{
		super.setKeySecret(Value);
	}

	public void setPasswordLen(int Value)
	{
		FPasswordLen = Value;
	}
}
