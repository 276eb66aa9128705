/*
 * Stores and round-trips the settings of a time-based one-time-password user, extending the base
 * user with a time interval and a hash algorithm code. loadFromXML reads a USER element whose Type
 * attribute matches this class's name, and saveToXML writes that attribute plus five child
 * elements back. assign, clear and createInstance keep the two extra fields in step with the base
 * class's copy, reset and factory paths. create reaches the class-specific factory through a
 * procedure variable bound by method name.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCertificateError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElTOTPUser extends TElOTPUser
{

	/**
	 * Default step length, written back by clear and saved as the TimeInterval child.
	 */
	protected int FTimeInterval = 30;
	/**
	 * Default algorithm code, written back by clear and saved in decimal as the HashAlgorithm
	 * child.
	 */
	protected int FHashAlgorithm = 29441;

	protected void loadFromXML(TElXMLDOMNode Node)
	{
		int i = 0;
		TElXMLDOMNode ChildNode = null;
		// Nothing is read unless the node is named USER in any letter case, its Type attribute
		// equals this class's name, and it has children; otherwise every field keeps its current
		// value.
		if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(Node.getNodeName()), "USER") && system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)Node).getAttribute("Type"),getName(getClass())) == 0 && Node.hasChildNodes())
		{
			for (i = 0; i <= ((Node.getChildNodes().getLength() - 1)); i++)
			{
				ChildNode = Node.getChildNodes().getItem(i);
				try
				{
					// Names are uppercased before comparison, so "UserID" as written by saveToXML
					// matches "USERID". Unknown children are skipped, and a repeated element
					// overwrites the value read earlier.
					if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "USERID"))
					{
						FUserID = ((TElXMLDOMElement)ChildNode).getTextContent();
					}
					if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "KEYSECRET"))
					{
						// bytesOfString is the inverse of the stringOfBytes call that saveToXML
						// uses for this element.
						FKeySecret = SBUtils.bytesOfString(((TElXMLDOMElement)ChildNode).getTextContent());
					}
					if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "PASSWORDLEN"))
					{
						FPasswordLen = SBStrUtils.strToInt(((TElXMLDOMElement)ChildNode).getTextContent());
					}
					if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "TIMEINTERVAL"))
					{
						FTimeInterval = SBStrUtils.strToInt(((TElXMLDOMElement)ChildNode).getTextContent());
					}
					if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "HASHALGORITHM"))
					{
						FHashAlgorithm = SBStrUtils.strToInt(((TElXMLDOMElement)ChildNode).getTextContent());
					}
				}
				catch (Exception e)
				{
					// A failure on one child is rethrown only when the handler returns true;
					// otherwise the loop goes on to the next child, and the field that failed
					// keeps its old value.
					if ( SBUtils.defaultExceptionHandler(e) )  throw e;
				}
			}
		}
	}

	protected void saveToXML(TElXMLDOMNode Node)
	{
        TElXMLDOMNode Child = null;
		((TElXMLDOMElement)Node).setAttribute("Type", getName(getClass()));
		// The five children are written in a fixed order, but loadFromXML matches them by name,
		// not by position.
		Child = Node.getOwnerDocument().createElement("UserID");
		((TElXMLDOMElement) Node.appendChild(Child)).setTextContent(super.FUserID);
		Child = Node.appendChild(Node.getOwnerDocument().createElement("KeySecret"));
		((TElXMLDOMElement)Child).setTextContent(SBUtils.stringOfBytes(super.FKeySecret));
		Child = Node.appendChild(Node.getOwnerDocument().createElement("PasswordLen"));
		((TElXMLDOMElement)Child).setTextContent(SBStrUtils.intToStr(super.FPasswordLen));
		Child = Node.getOwnerDocument().createElement("TimeInterval");
		((TElXMLDOMElement) Node.appendChild(Child)).setTextContent(SBStrUtils.intToStr(FTimeInterval));
		Child = Node.appendChild(Node.getOwnerDocument().createElement("HashAlgorithm"));
		((TElXMLDOMElement)Child).setTextContent(SBStrUtils.intToStr(FHashAlgorithm));
	}

	protected static String getName__fpcvirtualclassmethod__(Class<? extends TElTOTPUser> c)
	{
		String result = "";
		result = "TOTPUser";
		return result;
	}

	public TElTOTPUser()
	{
		super();
	}

	public void Destroy()
	{
		super.Destroy();
	}

	public void assign(TElOTPUser Source)
	{
		if (!(Source instanceof TElTOTPUser))
		{
			// The type check runs before anything is copied, so a null or foreign source leaves
			// this object unchanged.
			throw new EElCertificateError("Invalid type cast");
		}
		super.assign(Source);
		// The base fields come from super.assign; only the two TOTP fields need copying here.
		FHashAlgorithm = ((TElTOTPUser) Source).FHashAlgorithm;
		FTimeInterval = ((TElTOTPUser) Source).FTimeInterval;
	}

	public void clear()
	{
		super.clear();
		// Uses the same values as the field initializers, so a cleared object matches a new one.
		FHashAlgorithm = 29441;
		FTimeInterval = 30;
	}

	public TElOTPUser createInstance()
	{
		TElOTPUser result = null;
		result = new TElTOTPUser();
		return result;
	}

	public int getHashAlgorithm()
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(int value)
	{
		FHashAlgorithm = value;
	}

	public int getTimeInterval()
	{
		int result = 0;
		result = FTimeInterval;
		return result;
	}

	public void setTimeInterval(int value)
	{
		FTimeInterval = value;
	}

	protected static String getName(Class c)
	{
		String result = "";
		result = TElOTPUser.getName(c);
		return result;
	}

	/**
	 * Ignores c and always builds a plain TElTOTPUser.
	 */
	public static TElTOTPUser create__fpcvirtualclassmethod__(Class<? extends TElTOTPUser> c)
	{
		TElTOTPUser result = null;
		result = new TElTOTPUser();
		return result;
	}

	public static TElTOTPUser create(Class<? extends TElTOTPUser> c)
	{
		TElTOTPUser result = null;
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		// dispatches to the class-specific factory method by name
		new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{ Class.class }).fpcDeepCopy(pv);
		// Runs whichever create__fpcvirtualclassmethod__ was looked up by name on class c and
		// casts the result to TElTOTPUser.
		result = pv.invoke( );
		return result;
	}

	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object ref, String methodName, Class[] methodParamTypes)
		{
			super(ref, methodName, methodParamTypes);
		}
		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}
		public VirtualClassMethodProcVar()
		{
			super();
		}
		public final TElTOTPUser invoke()
		{
			TElTOTPUser result = null;
			Object[] args = new Object[]{};
			result = (TElTOTPUser) ((FpcBaseProcVarType) this).invokeObjectFunc(args);
			return result;
		}

	}

	static
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper()
	{
	}

}
