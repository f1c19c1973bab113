package geometry;

public final class GeometryUtils {

  /**
   * Computes the distance from a given point to the furthest corner of a rectangle.
   *
   * @param x x-coordinate of the input point.
   * @param y y-coordinate of the input point.
   * @param left x-coordinate of the leftmost edge of a rectangle.
   * @param top y-coordinate of the topmost edge of a rectangle.
   * @param right x-coordinate of the rightmost edge of a rectangle.
   * @param bottom y-coordinate of the bottommost edge of a rectangle.
   * @return The distance to the furthest corner.
   */
  public static float maxCornerDistance(
      float x, float y, float left, float top, float right, float bottom) {
    // Example: point (0,0) with rect 0,0,3,4 gives corner distances 0, 3, 5 and 4, so 5.
    return maxOf(
        distance(x, y, left, top),
        distance(x, y, right, top),
        distance(x, y, right, bottom),
        distance(x, y, left, bottom));
  }

  /**
   * Computes the distance between two points
   *
   * @param x1 x-coordinate of the first point.
   * @param y1 y-coordinate of the first point.
   * @param x2 x-coordinate of the second point.
   * @param y2 y-coordinate of the second point.
   * @return The distance between the two points.
   */
  public static float distance(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    // Math.hypot works in double, which avoids overflow in the squared terms.
    return (float) Math.hypot(dx, dy);
  }

  /**
   * Linear interpolation between a and b based on t.
   *
   * @param a Value at t = 0
   * @param b Value at t = 1
   * @param t Interpolation factor
   * @return Interpolated value
   */
  public static float lerp(float a, float b, float t) {
    // Returns exactly a at t = 0 and b at t = 1; a t outside 0..1 extrapolates.
    return (1 - t) * a + t * b;
  }

  /**
   * Ties fall through to a later argument with the same value. Comparisons with NaN are false, so
   * a NaN d is returned.
   */
  private static float maxOf(float a, float b, float c, float d) {
    if (a > b && a > c && a > d) {
      return a;
    }
    if (b > c && b > d) {
      return b;
    }
    if (c > d) {
      return c;
    }
    return d;
  }
}
