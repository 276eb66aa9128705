/*
 * Keeps an enumeration callback, created by its initializer and so never null at start, with a
 * TObject Data and a TElHIDDeviceInfoList that begin null.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.TObject;

final class SBHIDWin_fpcNestedvarsClosure extends FpcBaseRecordType 
{
   public TSBHIDEnumerateDevicesProc EnumProc = new TSBHIDEnumerateDevicesProc() ; 
   public TObject Data ; 
   public TElHIDDeviceInfoList List ; 
   
  public SBHIDWin_fpcNestedvarsClosure()
  {
  
  }
}
