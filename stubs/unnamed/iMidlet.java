// Stand-in for outside code that can't be had: MIDlet1 calls its fxEnd() when the MIDlet ends.
// It holds nothing, so there is nothing to end.
package unnamed;

public class iMidlet {

  public static void fxEnd() {
  }
}
