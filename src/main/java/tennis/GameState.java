/*
 * Match and player state is held in package-visible fields with no behaviour; the empty
 * constructor sets nothing, so each field starts at zero, false or null.
 */
package tennis;

public class GameState {

  int animSpeed;
  int screenX;
  /**
   * Unlike the number and flag fields, score and zone start as null until code assigns them.
   */
  String score;
  String zone;
  boolean hitting;
  boolean done = false;
  
  int y = 0;
  int serveCount=0;
  int swingStep=0;
  int anim=0;
  int serveState=0;
  int x=0;
  int state=0;
  int matchesWon=0;  
  int screenY=0;  
  int games=0;  
  // Points won in the current game.
  int points=0;
 
  
  int speedCount=0;
  
  int animCount;
  int sets;
  int height;
  int prevY;
  
  int prevX;
   boolean  hitter;
   boolean active ;
   boolean human ; 
 

  public GameState() {
  }

}
