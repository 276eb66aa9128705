/*
 * Holds U2F users and adds one FAccess object shared with them: each user it creates or adds gets
 * this collection as FOwner, so that user's getData and setData calls go through this FAccess.
 * Typed accessors check that a stored user really is a TElU2FUser.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElUserStorageError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElUsers;

/**
 Represents a collection of U2F-protected users. 
 */
public class TElU2FUsers extends TElUsers 
{
  protected TElSharedResource FAccess = new TElSharedResource();

  static {
    fpc_init_typed_consts_helper();
  }

  /**
   * Builds an empty-named user already linked to this collection.
   */
  protected TElCustomUser doCreateNewUser() 
  {
    TElCustomUser result = null;
    result = new TElU2FUser("");
    ((TElU2FUser)result).FOwner = this;
    return result;
  }

  protected final TElU2FUser getU2FUsers(int Index) 
  {
    TElU2FUser result = null;
    TElCustomUser User = null;

    User = getUsers(Index);

    // A null entry also fails instanceof, so it raises the same error.
    if (!(User instanceof TElU2FUser)) 
    {
      throw new EElUserStorageError(141324, "Invalid user class");
    }

    result = (TElU2FUser)(User);
    
    return result;
  }

  public void Destroy() 
  {
    Object[] accessRef = new Object[]{ FAccess };
    SBUtils.freeAndNil(accessRef);
    FAccess = (TElSharedResource)accessRef[0];
    super.Destroy();
  }

  public final void addU2FUser(String UserName, String Password) 
  {
    ObnoRix.PKI.TElU2FUser.addUser(ObnoRix.PKI.TElU2FUser.class, this, UserName, Password);
  }

  public final TElU2FUser findU2FUser(String UserName) 
  {
    TElU2FUser result = null;
    TElCustomUser User = null;
    
    User = findUser(UserName);
    // Returns null both when findUser returns null and when the match is not a TElU2FUser.
    if (!(User instanceof TElU2FUser)) 
    {
      result = null;
    } 
    else 
    {
      result = (TElU2FUser)User;
    }
    
    return result;
  }

  public final TElU2FUser getU2FUser(int Index) 
  {
    TElU2FUser result = null;
    result = getU2FUsers(Index);
    return result;
  }
  
  public TElU2FUsers() {}
  
  public static void fpc_init_typed_consts_helper() {}
}
