package tennis;

public class GameState {

  int speed;
  int depth;
  String playerName;
  String statusText;
  boolean hasBall;
  boolean tryFlag = false;
  
  int forCount = 0;
  int elseCount=0;
  int voidCount=0;
  int ifCount=0;
  int newCount=0;
  int nullCount=0;
  int charCount=0;
  int gotoCount=0;  
  int longCount=0;  
  int byteCount=0;  
  // Points won in the current game.
  int frames=0;
 
  
  int speedCount=0;
  
  int index;
  int angle;
  int gridWidth;
  int boardSize;
  
  int columns;
   boolean  caseFlag;
   boolean doFlag ;
   boolean intFlag ; 
 

  /**
   * All counters start at zero and flags false; callers fill the other fields afterwards.
   */
  public GameState() {
  }

}
