package androidx.recyclerview;

public final class R$styleable {
  public static final int[] RecyclerView;

  static {
    RecyclerView = new int[] {
      android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968771, 2130968896, 2130968915, 2130968921
    };
  }
}
