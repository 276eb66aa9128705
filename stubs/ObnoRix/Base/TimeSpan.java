/* Stand-in for the base library's time span type (ObnoRix.Base, absent here); the files only
   declare it. */
package ObnoRix.Base;

public class TimeSpan {
}
