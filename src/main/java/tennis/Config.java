package tennis;

public class Config {
 
  int longLimit;
  int  byteLimit;
  int voidLimit;
  int tryLimit;
  int intLimit;
  int charLimit;
  int ifLimit=0;
  int  gotoLimit;
  int doLimit;
  int elseLimit;
  int caseValue;
  int newLimit;
  int nullLimit;
  boolean forEnabled;
  boolean enabled;
  /**
   * Only caseValue is set; other limits stay zero or false.
   */
  public Config(int i) {
    caseValue = i;
  }
}
