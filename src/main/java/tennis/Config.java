package tennis;

public class Config {
 
  int vx;
  int  screenY;
  int prevHeight;
  int prevDepth;
  int prevX;
  int vDepth;
  int power=0;
  int  vy;
  int x;
  int screenX;
  int imageId;
  int depth;
  int height;
  boolean contact;
  boolean visible;
  /**
   * Only imageId is set; every other field keeps its default zero or false.
   */
  public Config(int imageId) {
    this.imageId = imageId;
  }
}
