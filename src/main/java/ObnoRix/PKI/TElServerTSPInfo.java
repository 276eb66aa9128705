package ObnoRix.PKI;

import ObnoRix.Base.TElGeneralName;
import ObnoRix.Base.TElTSPInfo;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Represents info about a server timestamp.
 */
public class TElServerTSPInfo extends TElTSPInfo {
  /**
   * Has no setter here; only subclasses or code in this package can assign it, and it stays 0
   * until then.
   */
  protected int FHashAlgorithm;

  static {
    fpc_init_typed_consts_helper();
  }

  /**
   * Returns nonce used in the response.
   */
  @Override
  public byte[] getNonce() {
    byte[] result = new byte[0];
    result = super.getNonce();
    return result;
  }

  /**
   * Shows the hash algorithm used in timestamp generation.
   */
  public int getHashAlgorithm() {
    int result = 0;
    result = FHashAlgorithm;
    return result;
  }

  /**
   * Specifies the time when the timestamp was created.
   */
  @Override
  public Date getTime() {
    // The result is cast to Date, so an override of the base getter must return a Date or null.
    Object result = null;
    result = super.getTime();
    return (Date)result;
  }

  @Override
  public void setTime(Date __fpc_newval__) {
    super.setTime(__fpc_newval__);
  }

  /**
   * Specifies the amount of seconds in timestamp time quantum.
   */
  @Override
  public int getAccuracySec() {
    int result = 0;
    result = super.getAccuracySec();
    return result;
  }

  @Override
  public void setAccuracySec(int __fpc_newval__) {
    super.setAccuracySec(__fpc_newval__);
  }

  /**
   * Specifies the amount of milliseconds in timestamp time quantum.
   */
  @Override
  public int getAccuracyMilli() {
    int result = 0;
    result = super.getAccuracyMilli();
    return result;
  }

  @Override
  public void setAccuracyMilli(int __fpc_newval__) {
    super.setAccuracyMilli(__fpc_newval__);
  }

  /**
   * Specifies the amount of microseconds in timestamp time quantum.
   */
  @Override
  public int getAccuracyMicro() {
    int result = 0;
    result = super.getAccuracyMicro();
    return result;
  }

  @Override
  public void setAccuracyMicro(int __fpc_newval__) {
    super.setAccuracyMicro(__fpc_newval__);
  }

  /**
   * Returns the name of the time stamping server (TSA) who generated the timestamp.
   */
  @Override
  public TElGeneralName getTSAName() {
    // The result is cast to TElGeneralName, so the base getter must return that type or null.
    Object result = null;
    result = super.getTSAName();
    return (TElGeneralName)result;
  }

  public static TElServerTSPInfo create__fpcvirtualclassmethod__(Class<? extends TElServerTSPInfo> c) {
    Object Result = null;

    Result = new TElServerTSPInfo();
    return (TElServerTSPInfo)Result;
  }

  /**
   * Reflective factory through the create__fpcvirtualclassmethod__ helper; it always builds a
   * plain TElServerTSPInfo.
   */
  public static TElServerTSPInfo create(Class<? extends TElServerTSPInfo> c) {
    CreateProcVar Result = new CreateProcVar();
    Object Result1 = null;
    Result1 = new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class });
    ((CreateProcVar)Result1).fpcDeepCopy(Result);
    return Result.invoke();
  }

  public static void fpc_init_typed_consts_helper() {
  }

  private static final class CreateProcVar extends FpcBaseProcVarType {
    public CreateProcVar(Object aObject, String aMethodName, Class[] aTypes) {
      super(aObject, aMethodName, aTypes);
    }

    public CreateProcVar(TMethod aMethod) {
      super(aMethod);
    }

    public CreateProcVar () {
    }

    public final TElServerTSPInfo invoke() {
      TElServerTSPInfo result = null;
      Object[] args = new Object[0];
      Object[] xargs = args;

      result = (TElServerTSPInfo)invokeObjectFunc(args);
      return result;
    }

  }

}
