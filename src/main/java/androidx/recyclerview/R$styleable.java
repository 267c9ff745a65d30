/*
 * Holds the attribute array used to read a RecyclerView style, together with the index of each
 * attribute in that array, so the attributes can be looked up through a named constant instead of
 * a raw position.
 */
package androidx.recyclerview;

public final class R$styleable {
  public static final int[] RecyclerView;
  // positions in RecyclerView, read by the library's RecyclerView and LayoutManager
  public static final int RecyclerView_android_orientation = 0;
  public static final int RecyclerView_android_descendantFocusability = 2;
  public static final int RecyclerView_fastScrollEnabled = 3;
  public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  public static final int RecyclerView_layoutManager = 8;
  public static final int RecyclerView_reverseLayout = 9;
  public static final int RecyclerView_spanCount = 10;
  public static final int RecyclerView_stackFromEnd = 11;

  static {
    // Order matters: entry i must match the constant whose value is i, e.g. descendantFocusability
    // sits at 2. Position 1, clipToPadding, has no named index constant.
    RecyclerView = new int[] {
      android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968771, 2130968896, 2130968915, 2130968921
    };
  }
}
