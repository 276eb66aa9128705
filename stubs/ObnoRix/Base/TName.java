/* Stand-in for ObnoRix.Base.TName (absent here): the record of the common name parts of a
   certificate subject or issuer. */
package ObnoRix.Base;

public class TName {
    public String Country = "";
    public String StateOrProvince = "";
    public String Locality = "";
    public String Organization = "";
    public String OrganizationUnit = "";
    public String CommonName = "";
    public byte[] EMailAddress = new byte[0];

    public TName() {
    }

    /** Copies the fields into Dest. */
    public void fpcDeepCopy(TName Dest) {
        Dest.Country = Country;
        Dest.StateOrProvince = StateOrProvince;
        Dest.Locality = Locality;
        Dest.Organization = Organization;
        Dest.OrganizationUnit = OrganizationUnit;
        Dest.CommonName = CommonName;
        Dest.EMailAddress = EMailAddress == null ? new byte[0] : EMailAddress.clone();
    }
}
