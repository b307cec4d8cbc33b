package tennis;

public class Ball {

  int imageId;
  int x;
  int depth;
  int height;
  int prevX;
  int prevDepth;
  int prevHeight;
  int vx;
  int vy;
  int vDepth;
  int screenX;
  int screenY;
  int power;
  boolean visible;
  boolean contact;

  /**
   * Only imageId is set; every other field keeps its default zero or false.
   */
  public Ball(int imageId) {
    this.imageId = imageId;
  }
}
