/*
 * Plain record of package-visible int, String and boolean fields with no methods, so each field
 * starts at zero, null or false.
 */
package tennis;

public class Player {

  int x;
  int y;
  int height;
  int prevX;
  int prevY;
  int screenX;
  int screenY;
  int state;
  int anim;
  int animCount;
  int animSpeed;
  int swingStep;
  int serveState;
  int serveCount;
  int points;
  int games;
  int sets;
  int matchesWon;
  String score;
  String zone;
  boolean human;
  boolean hitting;
  boolean hitter;
  boolean active;
  boolean done;
}
