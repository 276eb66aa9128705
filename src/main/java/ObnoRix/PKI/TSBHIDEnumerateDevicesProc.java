package ObnoRix.PKI;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
Use this callback for enumerating HID devices

@param Data  Data is an application-defined parameter.
@param DeviceInfo  is a reference to a TElHIDDeviceInfo object. Use this object to get device properties.
@param FreeDeviceInfoObject  tells whether the DeviceInfo object is to be freed.<br> */
public final class TSBHIDEnumerateDevicesProc extends FpcBaseProcVarType {
  public TSBHIDEnumerateDevicesProc(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBHIDEnumerateDevicesProc(TMethod meth) {
    super(meth);
  }

  public TSBHIDEnumerateDevicesProc() {
    super();
  }

  /**
   * FreeDeviceInfoObject is a TSBBoolean holder, so the handler can change it in place to tell the
   * enumerator whether to free DeviceInfo. The boolean return is unboxed and must not be null.
   */
  public final boolean invoke(TObject Data, TElHIDDeviceInfo DeviceInfo, TSBBoolean FreeDeviceInfoObject) {
    boolean result;
    Object[] args;
    result = false;
    args = new Object[3];
    args[0] = Data;
    args[1] = DeviceInfo;
    args[2] = FreeDeviceInfoObject;
    result = (Boolean)this.invokeObjectFunc(args);
    return result;
  }

  /**
   * The three types must match the Callback method's parameters in order for binding by name to
   * succeed.
   */
  public TSBHIDEnumerateDevicesProc(Callback intf) {
    Class[] types;
    types = new Class[3];
    types[0] = TObject.class;
    types[1] = TElHIDDeviceInfo.class;
    types[2] = TSBBoolean.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbhidEnumerateDevicesProcCallback", types).method.fpcDeepCopy(super.method);
  }

  /**
   * The meaning of the boolean return is decided by the enumerating caller.
   */
  public static interface Callback {
    boolean tsbhidEnumerateDevicesProcCallback(TObject Data, TElHIDDeviceInfo DeviceInfo, TSBBoolean FreeDeviceInfoObject);

  }

}
