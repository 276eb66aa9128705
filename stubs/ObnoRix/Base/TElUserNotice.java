/* SKELETON stand-in for the base library's policy user notice (ObnoRix.Base, absent here). */
package ObnoRix.Base;

public class TElUserNotice {
    public String getOrganization() { /* SKELETON */ return null; }
    public String getExplicitText() { /* SKELETON */ return null; }
    public int getNoticeNumbersCount() { /* SKELETON */ return 0; }
    public int getNoticeNumber(int p0) { /* SKELETON */ return 0; }
}
