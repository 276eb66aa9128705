/*
 * Holds a key secret and a password length for subclasses, with protected accessors for the
 * secret; Destroy adds nothing beyond the base class teardown.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElOTPClass extends TSBBaseObject { 
protected byte[] FKeySecret;
protected int FPasswordLen;

protected byte[] getKeySecret() {
  byte[] result = new byte[0];
  result = FKeySecret;
  return result;
}

protected void setKeySecret(byte[] Value) {
  FKeySecret = SBUtils.cloneArray(Value);
}

@Override
public void Destroy() { 
  
  super.Destroy();
}

static {
  fpc_init_typed_consts_helper();
}



public static void fpc_init_typed_consts_helper() {
    
}}
