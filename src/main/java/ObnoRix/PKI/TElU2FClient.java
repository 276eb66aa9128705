/*
 * Acts as a U2F client that keeps a list of authenticator devices and runs registration and
 * authentication ceremonies against them. Devices enter the list through enumerateDevices (HID
 * discovery) or addDevice, and leave it through close. Two API styles sit on top: calls that take
 * a parsed challenge plus explicit out-holders, which format the client data and delegate to the
 * protected overloads, and JSON-request calls that return a numeric result code and a JSON
 * response string. The device list is shared state, so enumerateDevices or addDevice must run
 * before any ceremony.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElU2FClient extends TSBBaseObject
{
  /**
   * Devices the ceremonies iterate in index order. Filled by enumerateDevices and addDevice,
   * closed and emptied by close, freed in Destroy.
   */
  protected ArrayList FDeviceList = new ArrayList();
  
  /**
   * Read lock held only around the indexed lookup in getU2FDevice; the other members read the list
   * without it.
   */
  protected TElSharedResource FAccess = new TElSharedResource();
  
  /**
   * Default retry count handed to every device call; replaced by a timeout-derived count when a
   * JSON request carries a positive timeout.
   */
  protected int FRetryIterations = 16;
  
  /**
   * Delay in milliseconds between device retries; also the divisor that turns a request timeout
   * into an iteration count.
   */
  protected int FRetryInterval = 1000;
  
  /**
   * Returns the number of U2F devices attached to the client host. 
   */
  public final int getU2FDeviceCount() 
  {
    int result = 0;

    result = FDeviceList.getCount(); 
    
    return result;
  }
  
  /**
   * Returns U2F devices attached to the client host. 
   */
  public final TElU2FDevice getU2FDevice(int Index) 
  {
    TElU2FDevice result = null;

    // The lock is taken before the lookup and released in the finally block, so an out-of-range
    // index still frees it.
    FAccess.waitToRead();
    try
    {
      result = (TElU2FDevice)FDeviceList.getItem(Index); 
    }
    finally
    {
      FAccess.done();
    }

    
    return result;
   
  }
  
  /**
   * Looks for the specified key handle among the objects, recognized by the component. 
   */
  protected final TElU2FDevice findDeviceByKey(byte[] KeyHandle, String ApplicationID) 
  {
    TElU2FDevice result = null;

    int i = 0;
    result = null;
    // Linear scan in list order; the first device that recognizes the handle wins, and an empty
    // list yields null.
    for (i = 0; i <= FDeviceList.getCount() - 1; i++)
    {
      if (((TElU2FDevice)FDeviceList.getItem(i)).recognizesKey(KeyHandle, ApplicationID))
      {
        result = (TElU2FDevice)FDeviceList.getItem(i);
        break;
      }
    }
    return result;
  }
  
  /**
   * Looks for the key, specified in the given key pair list, among the objects, recognized by the component. 
   */
  protected final TElU2FDevice findDeviceByKey(TElU2FUserKeys Keys, String ApplicationID, TElU2FUserKey[] FoundKey) 
  {
    TElU2FDevice result = null;

    int i = 0;
    result = null;
    // Cleared first so the caller sees null when no key matches, rather than whatever the holder
    // held before.
    FoundKey[0] = null;
    // Keys are the outer loop, so the earliest key in the list that any device recognizes decides
    // both the device and FoundKey.
    for (i = 0; i <= Keys.getCount() - 1; i++)
    {
      result = findDeviceByKey(Keys.getKeyItem(i).getKeyHandle(), ApplicationID);
      if (result != null)
      {
        FoundKey[0] = Keys.getKeyItem(i);
        break;
      }
    }
    return result;
  }
  
  protected final byte[] registerUser(TElU2FDevice Device, String JSONClientData, 
    String ApplicationID) 
  {
    byte[] result = new byte[0];

	// Every registration path passes through this license check before the device is touched.
	SBUtils.checkLicenseKey();
	if (!SBUtils.swSPackageIncluded(1))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	// A null device raises error 141831, the same code the public overload uses when it cannot
	// choose a device.
	if (Device != null)
	{
	  result = Device.registerUser(JSONClientData, 
        ApplicationID, FRetryIterations, FRetryInterval);
	}
	else
      throw new EElU2FProtocolError(141831, 
        "U2F device not specified");
    
    return result;
  }
  
  protected final void registerUser(TElU2FDevice Device, String Challenge, 
    String ApplicationID, String[] JSONClientData, byte[][] RegistrationData) 
  {
    SBUtils.checkLicenseKey();
	if (!SBUtils.swSPackageIncluded(1))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    
    // The client data is built with the enrollment type string and written to the out-holder
    // before the device call, so the caller gets back the exact JSON the device was given.
    JSONClientData[0] = SBU2FCommon.u2FJSONFormatClientData("navigator.id.finishEnrollment", 
      Challenge, ApplicationID, "unused");
    RegistrationData[0] = registerUser(Device, JSONClientData[0], ApplicationID);
  }
  
  protected final byte[] authenticateUser(String JSONClientData, String ApplicationID, 
    TElU2FUserKeys UserKeys) 
  {
    byte[] result = new byte[0];

    TElU2FDevice Device = null;
    TElU2FUserKey FoundKey = null;
    SBUtils.checkLicenseKey();
	if (!SBUtils.swSPackageIncluded(1))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    
    FoundKey = null; 
    // One-element array stands in for an out parameter so findDeviceByKey can return the matching
    // key alongside the device.
    TElU2FUserKey[] keyHolder = new TElU2FUserKey[1];
    keyHolder[0] = FoundKey; 
    Device = findDeviceByKey(UserKeys, ApplicationID, keyHolder);
    FoundKey = keyHolder[0];
    // A non-null device means findDeviceByKey also stored the key at the same step, so FoundKey is
    // set whenever it is dereferenced below.
    if (Device != null)
    {
      result = Device.authenticateUser(JSONClientData, ApplicationID, 
        FoundKey.getKeyHandle(), FRetryIterations, FRetryInterval);
    }
    else
      throw new EElU2FProtocolError(141829, 
        "No devices, registered on the server, have been found");
    
    return result;
  }
  
  protected final void authenticateUser(String Challenge, String ApplicationID, 
    TElU2FUserKeys UserKeys, String[] JSONClientData, byte[][] AuthData) 
  {
    // Uses the assertion type string; the license check happens in the overload called on the next
    // line.
    JSONClientData[0] = SBU2FCommon.u2FJSONFormatClientData("navigator.id.getAssertion", 
      Challenge, ApplicationID, "unused");
    AuthData[0] = authenticateUser(JSONClientData[0], ApplicationID, UserKeys);
  }
  
  protected final void close()
  {
    int i = 0;
    TElU2FDevice Device = null;

    // Each device is closed and then freed, so references obtained earlier through getU2FDevice
    // must not be used afterwards.
    for (i = 0; i <= FDeviceList.getCount() - 1; i++)
    {
      Device = (TElU2FDevice)FDeviceList.getItem(i);
      Device.close();
      Object[] holder = new Object[1];
      holder[0] = Device;
      SBUtils.freeAndNil(holder);
      Device = (TElU2FDevice)holder[0]; 
    }
    ((java.util.ArrayList)FDeviceList).clear();
  }

  @Override
  public void Destroy()
  {
  	// close runs first because it walks FDeviceList and must do so before the list and lock are
  	// freed.
  	close(); 
  	Object[] accessHolder = new Object[1];
  	accessHolder[0] = FAccess;
  	SBUtils.freeAndNil(accessHolder);
  	FAccess = (TElSharedResource)accessHolder[0];
  	Object[] listHolder = new Object[1];
  	listHolder[0] = FDeviceList;
  	SBUtils.freeAndNil(listHolder);
  	FDeviceList = (ArrayList)listHolder[0];
  	super.Destroy(); 
  }
  /**
   * Adds a user-defined U2F device to the list of devices. 
   */
  public final void addDevice(TElU2FDevice Device)
  {
    // No lock and no duplicate check: adding the same device twice leaves two entries, and
    // searches return the first.
    FDeviceList.add(Device);
  }
  
  /**
   * Enumerates U2F devices, available via the HID interface. 
   */
  public final void enumerateDevices()
  {
    int i = 0;
    TElHIDDeviceInfo Info = null;
    TElHIDDeviceInfoList InfoList = null;
    TElU2FHIDDevice HIDDevice = null;


    // Closing first makes enumeration a replacement, not an append; devices added earlier with
    // addDevice are closed and dropped too.
    close();
    InfoList = SBU2FHID.u2FHIDEnumerateDevices();

    for (i = 0; i <= InfoList.getCount() - 1; i++)
    {
      // The info list is read by index; only the device path of each entry is used.
      Info = (TElHIDDeviceInfo)InfoList.tElHIDDeviceInfoList$DeviceInfos$public$getter$86(i);
      HIDDevice = new TElU2FHIDDevice();
      try
      {
        // A device is added only after openHID succeeds, so the list never holds an unopened HID
        // device.
        HIDDevice.openHID(Info.getDevicePath()); 
        FDeviceList.add(HIDDevice);
      }
      catch (Exception E)
      {
        // A device that fails to open is freed and skipped without rethrowing, so one bad device
        // does not stop the enumeration.
        Object[] holderd = new Object[1];
        holderd[0] = HIDDevice;
        SBUtils.freeAndNil(holderd);
        HIDDevice = (TElU2FHIDDevice)holderd[0]; 
      }
    }

    // The enumeration list is a temporary owned here and is freed once every path has been tried.
    Object[] holdere = new Object[1];
    holdere[0] = InfoList;
    SBUtils.freeAndNil(holdere);
    InfoList = (TElHIDDeviceInfoList)holdere[0]; 
  }
  
  /**
   * Registers a new user for further authentication with an U2F device. 
   */
  public final void registerUser(TElU2FDevice Device, String JSONRegistrationChallenge, 
    String[] JSONClientData, byte[][] RegistrationData)
  {
    String Challenge = "";
    String ApplicationID = "";
    String Version = "";

    SBUtils.checkLicenseKey();
	if (!SBUtils.swSPackageIncluded(1))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    
    // With an empty list the call fails with 141830 before the challenge is parsed.
    if (FDeviceList.getCount() == 0)
      throw new EElU2FProtocolError(141830, 
        "No U2F devices detected");
    // A null device is accepted only when exactly one device is listed; that single device is then
    // used.
    if ((Device == null) && (FDeviceList.getCount() > 1))
      throw new EElU2FProtocolError(141831, 
        "U2F device not specified");
    if (Device == null)
      Device = (TElU2FDevice)FDeviceList.getItem(0);
	
    // One-element arrays emulate by-reference strings so the parser can fill the challenge,
    // application ID and version.
    String[] challengeBox = new String[1];
    system.fpc_initialize_array_unicodestring(challengeBox,0);
    String[] challengeRef = challengeBox;
     challengeRef[0] = Challenge;
    String[] applicationIDBox = new String[1];
    system.fpc_initialize_array_unicodestring(applicationIDBox,0);
    String[] applicationIDRef = applicationIDBox;
     applicationIDRef[0] = ApplicationID;
    String[] versionBox = new String[1];
    system.fpc_initialize_array_unicodestring(versionBox,0);
    String[] versionRef = versionBox;
     versionRef[0] = Version;
    SBU2FCommon.u2FJSONParseRegistrationChallenge(JSONRegistrationChallenge, 
                challengeRef, applicationIDRef, versionRef);
    Challenge = challengeRef[0];
    ApplicationID = applicationIDRef[0];
    Version = versionRef[0];

    // The compare helper returns 0 on equality, so only the exact "U2F_V2" version proceeds; any
    // other raises 141832 with the version in the message.
    if (system.fpc_unicodestr_compare_equal(Version, "U2F_V2") == 0)
    {
      String[] clientDataBox = new String[1];
      system.fpc_initialize_array_unicodestring(clientDataBox,0);
      String[] clientDataRef = clientDataBox;
       clientDataRef[0] = JSONClientData[0];
      byte[][] registrationDataBox = new byte[1][];
      system.fpc_initialize_array_dynarr(registrationDataBox,0);
      byte[][] registrationDataRef = registrationDataBox;
      registrationDataRef[0] = RegistrationData[0];
      // Delegates to the protected overload, which formats the client data and calls the device;
      // the results are copied back out through the caller's holders.
      registerUser(Device, Challenge, ApplicationID, 
        clientDataRef, registrationDataRef);
      JSONClientData[0] = clientDataRef[0];
      RegistrationData[0] = registrationDataRef[0];
    }
    else
      throw new EElU2FError(141832, 
        "Unsupported U2F protocol version: %s", 
        Version);
  }
  
  /**
   * Performs U2F token registration procedure, according to the JSON U2F Protocol Buffer format. 
   */
  public final int registerUser(String U2FRegisterRequest, String[] U2FRegisterResponse)
  {
    int result = 0;

    String AppID = "";
    String JSONClientData = "";
    String LastErrorMessage = "";
    byte[] RegistrationData = new byte[0];
    short JSAPIVersion = (short)0;

    TElU2FJSRegisterRequests RegisterRequests = null;
    TElU2FUserKeys UserKeys = null;
    TElStringList AppIDs = null;
    TElU2FUserKey UserKey = null;
    TElU2FDevice Device = null;
    int i = 0;
    int j = 0;
    String s = "";
    int TimeoutSeconds = 0;
    int RequestID = 0;
    boolean CheckKey = false;
    boolean DeviceRegistered = false;
	int iterations = 0;


    SBUtils.checkLicenseKey();
	if (!SBUtils.swSPackageIncluded(1))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    
    // Starts as the generic error code, so every exit sets the response explicitly before
    // returning.
    result = 1;
    AppID = "";
    JSONClientData = "";
    U2FRegisterResponse[0] = "";
    LastErrorMessage = "";
    s = "";
    RegistrationData = new byte[0];
    TimeoutSeconds = 0;
    RequestID = 0;
    DeviceRegistered = false; 

    RegisterRequests = new TElU2FJSRegisterRequests();
    UserKeys = new TElU2FUserKeys(null);
    AppIDs = new TElStringList();
    try
    {
      try
      {
        String[] appIDBox = new String[1];
        system.fpc_initialize_array_unicodestring(appIDBox,0);
        String[] appIDRef = appIDBox;
         appIDRef[0] = AppID;
        int[] timeoutSecondsBox = new int[1];
        timeoutSecondsBox[0] = TimeoutSeconds;
        int[] requestIDBox = new int[1];
        requestIDBox[0] = RequestID;
        // The parser fills the request list, the already registered keys with their per-key
        // application IDs, the timeout and the request ID, and returns the JS API version echoed
        // in every later response.
        JSAPIVersion = SBU2FCommon.u2FJSONLoadU2FRegisterRequest(U2FRegisterRequest, 
          appIDRef, RegisterRequests, UserKeys, AppIDs, 
          timeoutSecondsBox, requestIDBox);
        AppID = appIDRef[0];
        TimeoutSeconds = timeoutSecondsBox[0];
        RequestID = requestIDBox[0];
        LastErrorMessage = "";
      }
      catch (Exception E)
      {
      	// An exception the default handler does not claim becomes result 2 with its message; the
      	// version is fixed at 2 because the parsed one is not available yet.
      	if (!SBUtils.defaultExceptionHandler(E))
        {
        	result = 2;
        	U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(result, 
            		E.getMessage(), RequestID, (short)2);;
        	return result;
        }
        else throw E;	
      }

      try
      {

        // Each device is first checked against the known keys; a device that already holds one of
        // them is skipped and no registration is attempted on it.
        for (i = 0; i <= FDeviceList.getCount() - 1; i++)
        {
          Device = (TElU2FDevice)FDeviceList.getItem(i);
          DeviceRegistered = false; 

          for (j = 0; j <= UserKeys.getCount() - 1; j++)
          {
            UserKey = UserKeys.getKeyItem(j);
            if (system.fpc_unicodestr_compare_equal(UserKey.getVersion(), "U2F_V2") == 0)
            {
              CheckKey = false; 
              // A key with no transport bits qualifies on any device; a key with transport bits
              // qualifies only when bit 8 is set and the device is a HID device.
              if (UserKey.getTransports() != 0)
              {
                if (((UserKey.getTransports() & 8) == 8) && (Device instanceof TElU2FHIDDevice))
                  CheckKey = true; 
              }
              else
                CheckKey = true; 

              if (CheckKey)
              {
                s = "";
                // The per-key application ID is positional: with one AppIDs entry and key index 1,
                // s falls back to the request-wide AppID.
                if (AppIDs.getCount() > j)
                  s = AppIDs.getString(j);
                if ((s == null) || (s.length() == 0))
                  s = AppID; 
                // No usable application ID at all ends the call with result 2 and an empty
                // message.
                if ((s == null) || (s.length() == 0))
                {
                  result = 2;
                  U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(result, 
                    "", RequestID, JSAPIVersion);
                  return result;
                }
                DeviceRegistered = Device.recognizesKey(UserKey.getKeyHandle(), s);
                if (DeviceRegistered)
                  break;
              }
            }
          }

          if (!DeviceRegistered)
          {
            // Register requests are tried in order on the current device, and the first one that
            // succeeds ends the whole call.
            for (j = 0; j <= RegisterRequests.getCount() - 1; j++)
            {
              if (system.fpc_unicodestr_compare_equal(RegisterRequests.getRegisterRequestAt(j).getVersion(), 
                "U2F_V2") == 0)
              {
                s = RegisterRequests.getRegisterRequestAt(j).getApplicationID();
                if ((s == null) || (s.length() == 0))
                  s = AppID; 
                if ((s == null) || (s.length() == 0))
                {
                  result = 2;
                  U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(result, 
                    "", RequestID, JSAPIVersion);
                  return result;
                }

                JSONClientData = SBU2FCommon.u2FJSONFormatClientData("navigator.id.finishEnrollment", 
                  RegisterRequests.getRegisterRequestAt(j).getChallenge(), s, "unused");
                try
                {
                  // Without a timeout the configured retry count is used; with one, the count
                  // fills the timeout, e.g. 30 s at 1000 ms gives 30000 / 1000 = 30 iterations.
                  if (TimeoutSeconds <= 0)
                    iterations = getRetryIterations();
                  else
                    iterations = TimeoutSeconds * 1000 / getRetryInterval();
                  RegistrationData = Device.registerUser(JSONClientData, s, 
                    iterations, getRetryInterval());
                  result = 0;
                  // The response carries the same client data string passed to the device plus its
                  // registration data; the finally block still frees the temporaries after this
                  // return.
                  U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponse("U2F_V2", 
                    JSONClientData, RegistrationData, RequestID, JSAPIVersion);
                  return result;
                }
                catch (Exception E)
                {
                  if (!SBUtils.defaultExceptionHandler(E))
                  {
                  	// Supplementary code 27013 ends the whole call at once with result 5; any
                  	// other device error is only remembered and the loop moves on to the next
                  	// request or device.
                  	if ((E instanceof EElU2FProtocolError) && (((EElU2FProtocolError)E).getSupplErrorCode() == 27013)) 
                    {
                    	result = 5;
                    	U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(result, 
                      		"", RequestID, JSAPIVersion);
                    	return result;
                    }
                    else 
                    	LastErrorMessage = E.getMessage();
                 } 
                 else throw E; 
               }
       	    }
            }
          }
        }

      }
      catch (Exception E)
      {
      	// Catches anything escaping the device loop that the default handler does not claim,
      	// reporting result 1 with the exception text.
      	if (!SBUtils.defaultExceptionHandler(E))
        {
        	result = 1;
        	U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(result, 
            		E.getMessage(), RequestID, JSAPIVersion);;
        	return result;
        }
        else throw E;	
      }

      // Reached only when no device registered: a remembered device error gives result 1 with that
      // message, otherwise result 4, e.g. when every device already held a key or no request was
      // "U2F_V2".
      if ((LastErrorMessage != null) && (LastErrorMessage.length() != 0)) 
      {
        result = 1;     
        U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(result, 
        	LastErrorMessage, RequestID, JSAPIVersion);
      }
      else
      {
        result = 4;
        U2FRegisterResponse[0] = SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(result, "", 
        	RequestID, JSAPIVersion);
      }
    }
    finally
    {
      // Runs on every exit, including the early returns, so the three parsed containers are always
      // freed.
      Object[] holderf = new Object[1];
      holderf[0] = RegisterRequests;
      SBUtils.freeAndNil(holderf);
      RegisterRequests = (TElU2FJSRegisterRequests)holderf[0]; 
      Object[] holderd = new Object[1];
      holderd[0] = UserKeys;
      SBUtils.freeAndNil(holderd);
      UserKeys = (TElU2FUserKeys)holderd[0]; 
   	  Object[] holder = new Object[1];
      holder[0] = AppIDs;
      SBUtils.freeAndNil(holder);
      AppIDs = (TElStringList)holder[0]; 
    }

    return result;
  }
  
  /**
   * Performs U2F token authentication procedure, according to the JSON U2F Protocol Buffer format. 
   */
  public final void authenticateUser(String JSONAuthenticationChallenge, 
    TElU2FUserKeys UserKeys, String[] JSONClientData, byte[][] AuthData)
  {
    String Challenge = "";
    String AppID = "";
    String Version = "";

    Challenge = "";
    AppID = "";
    Version = "";
    String[] challengeBox = new String[1];
    system.fpc_initialize_array_unicodestring(challengeBox,0);
    String[] challengeRef = challengeBox;
     challengeRef[0] = Challenge;
    String[] appIDBox = new String[1];
    system.fpc_initialize_array_unicodestring(appIDBox,0);
    String[] appIDRef = appIDBox;
     appIDRef[0] = AppID;
    String[] versionBox = new String[1];
    system.fpc_initialize_array_unicodestring(versionBox,0);
    String[] versionRef = versionBox;
     versionRef[0] = Version;
    // Extracts challenge, application ID and version from the JSON challenge through the same
    // by-reference holders as registration.
    SBU2FCommon.u2FJSONParseAuthenticationChallenge(JSONAuthenticationChallenge, 
                challengeRef, appIDRef, versionRef);
    Challenge = challengeRef[0];
    AppID = appIDRef[0];
    Version = versionRef[0];

    if (system.fpc_unicodestr_compare_equal(Version, "U2F_V2") == 0)
    {
      String[] clientDataBox = new String[1];
      system.fpc_initialize_array_unicodestring(clientDataBox,0);
      String[] clientDataRef = clientDataBox;
       clientDataRef[0] = JSONClientData[0];
      byte[][] authDataBox = new byte[1][];
      system.fpc_initialize_array_dynarr(authDataBox,0);
      byte[][] authDataRef = authDataBox;
      authDataRef[0] = AuthData[0];
      // The user keys are forwarded unchanged; the key search and device call happen in the
      // protected overloads.
      authenticateUser(Challenge, AppID, UserKeys, clientDataRef, authDataRef);
      JSONClientData[0] = clientDataRef[0];
      AuthData[0] = authDataRef[0];
    }
    else
      throw new EElU2FError(141832, 
        "Unsupported U2F protocol version: %s", 
        Version);
  }
  
  /**
   * Performs U2F token authentication procedure, according to the JSON U2F Protocol Buffer format. 
   */
  public final int authenticateUser(String U2FSignRequest, String[] U2FSignResponse)
  {
    int result = 0;

    String Challenge = "";
    String AppID = "";
    String JSONClientData = "";
    String LastErrorMessage = "";
    byte[] AuthData = new byte[0];
    short JSAPIVersion = (short)0;

    TElU2FUserKeys UserKeys = null;
    TElStringList AppIDs = null;
    TElStringList Challenges = null;
    TElU2FUserKey UserKey = null;
    TElU2FDevice Device = null;
    int i = 0;
    int j = 0;
    String s = "";
    String t = "";
    int TimeoutSeconds = 0;
    int RequestID = 0;
    boolean CheckKey = false;
    boolean DeviceRegistered = false;
	int iterations = 0;


    SBUtils.checkLicenseKey();
	if (!SBUtils.swSPackageIncluded(1))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    
    // Defaults mirror the registration call: generic error code and an empty response until a
    // branch sets one.
    result = 1;
    U2FSignResponse[0] = "";
    Challenge = "";
    AppID = "";
    JSONClientData = "";
    LastErrorMessage = "";
    AuthData = new byte[0];
    TimeoutSeconds = 0;
    RequestID = 0;
    DeviceRegistered = false; 

    UserKeys = new TElU2FUserKeys(null);
    AppIDs = new TElStringList();
    Challenges = new TElStringList();
    try
    {
      try
      {
        String[] challengeBox = new String[1];
        system.fpc_initialize_array_unicodestring(challengeBox,0);
        String[] challengeRef = challengeBox;
         challengeRef[0] = Challenge;
        String[] appIDBox = new String[1];
        system.fpc_initialize_array_unicodestring(appIDBox,0);
        String[] appIDRef = appIDBox;
         appIDRef[0] = AppID;
        int[] timeoutSecondsBox = new int[1];
        timeoutSecondsBox[0] = TimeoutSeconds;
        int[] requestIDBox = new int[1];
        requestIDBox[0] = RequestID;
        // Besides the keys, the parser fills parallel per-key lists of application IDs and
        // challenges, with Challenge and AppID as request-wide fallbacks.
        JSAPIVersion = SBU2FCommon.u2FJSONLoadU2FSignRequest(U2FSignRequest, 
          challengeRef, appIDRef, UserKeys, Challenges, AppIDs, timeoutSecondsBox, 
          requestIDBox);
        Challenge = challengeRef[0];
        AppID = appIDRef[0];
        TimeoutSeconds = timeoutSecondsBox[0];
        RequestID = requestIDBox[0];
        LastErrorMessage = "";
      }
      catch (Exception E)
      {
      	if (!SBUtils.defaultExceptionHandler(E))
        {
        	// Parse failures not claimed by the default handler give result 2 with version 2, as
        	// in registration.
        	result = 2;
        	U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponseError(result, 
            		E.getMessage(), RequestID, (short)2);;
        	return result;
        }
        else throw E;	
      }

      try
      {

        // Unlike registration, a device that recognizes a key is the one asked to sign; devices
        // recognizing no key are passed over.
        for (i = 0; i <= FDeviceList.getCount() - 1; i++)
        {
          Device = (TElU2FDevice)FDeviceList.getItem(i);
          for (j = 0; j <= UserKeys.getCount() - 1; j++)
          {
            UserKey = UserKeys.getKeyItem(j);
            if (system.fpc_unicodestr_compare_equal(UserKey.getVersion(), "U2F_V2") == 0)
            {
              CheckKey = false; 
              if (UserKey.getTransports() != 0)
              {
                if (((UserKey.getTransports() & 8) == 8) && (Device instanceof TElU2FHIDDevice))
                  CheckKey = true; 
              }
              else
                CheckKey = true; 

              if (CheckKey)
              {
                s = "";
                if (AppIDs.getCount() > j)
                  s = AppIDs.getString(j);
                if ((s == null) || (s.length() == 0))
                  s = AppID; 
                if ((s == null) || (s.length() == 0))
                {
                  result = 2;
                  U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponseError(result, 
                    "", RequestID, JSAPIVersion);
                  return result;
                }
                // Recognition uses the resolved application ID s, so a key registered under
                // another ID is not matched on this device.
                DeviceRegistered = Device.recognizesKey(UserKey.getKeyHandle(), s);
                if (DeviceRegistered)
                {
                  t = "";
                  // Challenges are positional like AppIDs: an empty or missing entry at index j
                  // falls back to the request-wide challenge, and no challenge at all gives result
                  // 2.
                  if (Challenges.getCount() > j)
                    t = Challenges.getString(j);
                  if ((t == null) || (t.length() == 0))
                    t = Challenge; 
                  if ((t == null) || (t.length() == 0))
                  {
                    result = 2;
                    U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponseError(result, 
                      "", RequestID, JSAPIVersion);
                    return result;
                  }
                  JSONClientData = SBU2FCommon.u2FJSONFormatClientData("navigator.id.getAssertion", 
                    t, s, "unused");
                  try
                  {
                    // Same timeout conversion as registration, e.g. a 10 s timeout with the
                    // default 1000 ms interval gives 10 iterations.
                    if (TimeoutSeconds <= 0)
                      iterations = getRetryIterations();
                    else
                      iterations = TimeoutSeconds * 1000 / getRetryInterval();
                    // The device signs with the matched key's handle, and that handle is written
                    // into the response so the caller can tell which key was used.
                    AuthData = Device.authenticateUser(JSONClientData, s, UserKey.getKeyHandle(), 
                      iterations, getRetryInterval());
                    result = 0;
                    U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponse(UserKey.getKeyHandle(), AuthData, 
                      JSONClientData, RequestID, JSAPIVersion);
                    return result;
                  }
                  catch (Exception E)
                  {
                    if (!SBUtils.defaultExceptionHandler(E))
                    {
                  	  // Code 27013 ends the call with result 5; other errors are kept in
                  	  // LastErrorMessage while the search continues with the next key and device.
                  	  if ((E instanceof EElU2FProtocolError) && (((EElU2FProtocolError)E).getSupplErrorCode() == 27013)) 
                      {
                    	  result = 5;
                    	  U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponseError(result, 
                      		"", RequestID, JSAPIVersion);
                    	  return result;
                      }
                      else 
                    	LastErrorMessage = E.getMessage();
                    } 
                 	else throw E; 
                  }
                }
              }
            }
          }
        }

      }
      catch (Exception E)
      {
      	if (!SBUtils.defaultExceptionHandler(E))
        {
        	result = 1;
        	U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponseError(result, 
            		E.getMessage(), RequestID, JSAPIVersion);;
        	return result;
        }
        else throw E;	
      }


      // After the loop, a remembered device error yields result 1, otherwise result 4 meaning no
      // listed device recognized any usable key.
      if ((LastErrorMessage != null) && (LastErrorMessage.length() != 0)) 
      {
        result = 1;     
        U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponseError(result, 
        	LastErrorMessage, RequestID, JSAPIVersion);
      }
      else
      {
        result = 4;
        U2FSignResponse[0] = SBU2FCommon.u2FJSONSaveU2FSignResponseError(result, "", 
        	RequestID, JSAPIVersion);
      }
    }
    finally
    {
      // Frees the key list and both positional string lists on every exit path.
      Object[] holderd = new Object[1];
      holderd[0] = UserKeys;
      SBUtils.freeAndNil(holderd);
      UserKeys = (TElU2FUserKeys)holderd[0]; 
   	  Object[] holder = new Object[1];
      holder[0] = AppIDs;
      SBUtils.freeAndNil(holder);
      AppIDs = (TElStringList)holder[0]; 
      holder = new Object[1];
      holder[0] = Challenges;
      SBUtils.freeAndNil(holder);
      Challenges = (TElStringList)holder[0]; 
    }

    return result;
  }


  /**
   * Number of retries during authentication and registration process. 
   */
  public int getRetryIterations() 
  { 
  	int result = 0;

  	result = FRetryIterations; 
  	return result;
  }


  /**
   * Retry interval (in milliseconds) during authentication and registration process. 
   */
  public int getRetryInterval() 
  {
    // Returned value is both the retry delay and the divisor in the timeout-to-iterations
    // conversion.
    int result = 0;

    result = FRetryInterval; 
  	return result;
  }


  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  /**
   * Runs the typed-constant helper once when the class is loaded.
   */
  static 
  {
  	fpc_init_typed_consts_helper();
  }
}
