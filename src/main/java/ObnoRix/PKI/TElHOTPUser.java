/*
 * Holds a counter-based OTP user, meaning the id, key secret and password length from the base
 * class plus an event counter, and moves it to and from XML. saveToXML writes a USER element with
 * a Type attribute taken from this class's name and four child elements. loadFromXML reads those
 * elements back only when Type matches the same name. That name, "HOTPUser", is also the value the
 * server compares to when it picks users out of storage.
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

public class TElHOTPUser extends TElOTPUser
{
	/**
	 * -1 means the counter is not set; clear and a counter that can't be parsed from XML both give
	 * this value.
	 */
	protected int FCounter = -1;

	@Override
	protected void loadFromXML(TElXMLDOMNode  Node)
	{
		int i = 0;
		TElXMLDOMNode ChildNode = null;
		// Node names are compared upper-cased, so "User" or "user" also match, but the Type
		// attribute must equal this class's name exactly. If it does not, the node is silently
		// ignored and nothing changes.
		if ((SBStrUtils.stringEquals(SBStrUtils.stringToUpper(Node.getNodeName()), "USER") && (system.fpc_unicodestr_compare_equal(((TElXMLDOMElement) Node).getAttribute("Type"),getName((Class) this.getClass())) == 0)))
		{
			if (Node.hasChildNodes())
			{
				for (int stop = Node.getChildNodes().getLength() - 1, _i = 0; _i <= stop; _i++)
				{
					i = _i;
					ChildNode = Node.getChildNodes().getItem(i);
					try  
					{
						// Each child is checked against all four names; children with other names
						// are ignored, and a later duplicate overwrites an earlier one.
						if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "USERID"))
						{
							FUserID = ((TElXMLDOMElement) ChildNode).getTextContent();
						}
						if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "KEYSECRET"))
						{
							FKeySecret = SBUtils.bytesOfString(((TElXMLDOMElement) ChildNode).getTextContent());
						}
						if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "PASSWORDLEN"))
						{
							FPasswordLen = SBStrUtils.strToIntDef(((TElXMLDOMElement) ChildNode).getTextContent(),0);
						}
						if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "COUNTER"))
						{
							// Text that is not a number gives -1 (unset), while a bad PasswordLen
							// above gives 0.
							FCounter = SBStrUtils.strToIntDef(((TElXMLDOMElement) ChildNode).getTextContent(),-1);
						}
					}
					catch (java.lang.Exception e)
					{
						// An exception on one child is rethrown only when the default handler
						// returns true; otherwise the loop goes on with the next child.
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
					}
				}
			}
		}
	}

	@Override
	protected void saveToXML(TElXMLDOMNode  Node)
	{
		TElXMLDOMNode Child = null;
		((TElXMLDOMElement) Node).setAttribute("Type", getName((Class) this.getClass()));
		Child = Node.appendChild(Node.getOwnerDocument().createElement("UserID"));
		((TElXMLDOMElement) Child).setTextContent(FUserID);
		Child = Node.appendChild(Node.getOwnerDocument().createElement("KeySecret"));
		((TElXMLDOMElement) Child).setTextContent(SBUtils.stringOfBytes(FKeySecret));
		Child = Node.getOwnerDocument().createElement("PasswordLen");
		Child = Node.appendChild(Child);
		((TElXMLDOMElement) Child).setTextContent(SBStrUtils.intToStr(FPasswordLen));
		Child = Node.appendChild(Node.getOwnerDocument().createElement("Counter"));
		((TElXMLDOMElement) Child).setTextContent(SBStrUtils.intToStr(FCounter));
	}

	/**
	 * Returns the type name that loadFromXML and the server's lookup both compare against.
	 */
	protected static String getName__fpcvirtualclassmethod__(Class<? extends TElHOTPUser> cls)
	{
		String result = "";
		result = "HOTPUser";
		return result;
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	@Override
	public void assign(TElOTPUser  Source)
	{
		// Any source that is not a TElHOTPUser is rejected before any field is copied; the base
		// fields are copied first, then the counter.
		if (!( (Source instanceof TElHOTPUser)))
		{
			throw new EElCertificateError("Invalid type cast");
		}
		super.assign(Source);
		FCounter = ((TElHOTPUser) Source).FCounter;
	}

	@Override
	public void clear()
	{
		super.clear();
		// The counter goes back to the unset value -1 after the base fields are cleared.
		FCounter = -1;
	}

	@Override
	public TElOTPUser createInstance()
	{
		Object created = null;
		return (created = new TElHOTPUser()) == null ? null : (TElOTPUser) created;
	}

	public int getCounter()
	{
		int result = 0;
		result = FCounter;
		return result;
	}

	public void setCounter(int  newValue)
	{
		FCounter = newValue;
	}

	/**
	 * Delegates to TElOTPUser.getName with the given class.
	 */
	protected static String getName(Class cls)
	{
		String result = "";
		result = TElOTPUser.getName(cls);
		return result;
	}

	
	public static TElHOTPUser create__fpcvirtualclassmethod__(Class<? extends TElHOTPUser> cls)
	{
		Object created = null;
		return (created = new TElHOTPUser()) == null ? null : (TElHOTPUser) created;
	}

	/**
	 * Binds an invoker to the static create__fpcvirtualclassmethod__ on cls and calls it with no
	 * arguments; that method always returns a new TElHOTPUser.
	 */
	public static TElHOTPUser create(Class<? extends TElHOTPUser> cls)
	{
		CreateInvoker pv = new CreateInvoker();
		Object source = null;
		Class[] argTypes = new Class[1];
		Class[] 
		argTypesCopy =  argTypes;
		argTypesCopy[0] = Class.class;
		((CreateInvoker)((source = new CreateInvoker(cls, "create__fpcvirtualclassmethod__",argTypes)) == null ? null : source)).fpcDeepCopy(pv);
		return pv.invoke();
	}
	
	
	private final static class CreateInvoker extends FpcBaseProcVarType {
		public CreateInvoker(Object inst, String  methodName, Class[] argTypes) {
			super(inst, methodName,argTypes);
		}
		public CreateInvoker(TMethod meth) {
			super(meth);
		}
		public CreateInvoker() {
			super();
		}
		
		public final TElHOTPUser invoke()
		{
			TElHOTPUser result = null;
			Object[] args = new Object[0];
			Object[] 
			argsCopy =  args;
			result = (TElHOTPUser) invokeObjectFunc(args);
			return result;
		}
	};
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
