/* Stand-in for ObnoRix.Base.TElUsers (absent here): an owning list of users, found by index or
   by name. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElUsers extends TObject {
    private final java.util.ArrayList<TElCustomUser> FUsers = new java.util.ArrayList<>();

    public TElUsers() {
    }

    @Override
    public void Destroy() {
        for (TElCustomUser u : FUsers) {
            u.Free();
        }
        FUsers.clear();
        super.Destroy();
    }

    public void addUser(TElCustomUser User) {
        FUsers.add(User);
    }

    public TElCustomUser getUsers(int Index) {
        return FUsers.get(Index);
    }

    /** The first user of that name, or null. */
    public TElCustomUser findUser(String UserName) {
        for (TElCustomUser u : FUsers) {
            if (u.FName.equals(UserName)) {
                return u;
            }
        }
        return null;
    }
}
