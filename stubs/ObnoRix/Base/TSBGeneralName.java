/* Stand-in for ObnoRix.Base.TSBGeneralName (absent here): the kinds of general name (only the
   one the code uses). */
package ObnoRix.Base;

public enum TSBGeneralName {
    gnDirectoryName;
}
