package printer;

import com.seltatro.imprintu.R;

/**
 * The raw resources that PrinterImageController.loadData reads: a colour map and a break point
 * file for each of the three modes.
 */
public final class RawResourceIds {
  public static final int colorMap0 = R.raw.colormap0;
  public static final int colorMap1 = R.raw.colormap1;
  public static final int colorMap2 = R.raw.colormap2;
  public static final int breakPoint0 = R.raw.breakpoint0;
  public static final int breakPoint1 = R.raw.breakpoint1;
  public static final int breakPoint2 = R.raw.breakpoint2;

  private RawResourceIds() {
  }
}
