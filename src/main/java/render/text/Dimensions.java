/*
 * Holds five protected double fields, zero until set, and no methods.
 */
package render.text;

public class Dimensions {

  protected double x, y, r;
  protected double max, min;

}
