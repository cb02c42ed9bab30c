package androidx.recyclerview;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int fastScrollEnabled = 2130837516;
    public static int fastScrollHorizontalThumbDrawable = 2130837517;
    public static int fastScrollHorizontalTrackDrawable = 2130837518;
    public static int fastScrollVerticalThumbDrawable = 2130837519;
    public static int fastScrollVerticalTrackDrawable = 2130837520;
    public static int layoutManager = 2130837540;
    public static int recyclerViewStyle = 2130837550;
    public static int reverseLayout = 2130837556;
    public static int spanCount = 2130837576;
    public static int stackFromEnd = 2130837577;

    private attr() {
    }
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2130968618;
    public static int fastscroll_margin = 2130968619;
    public static int fastscroll_minimum_range = 2130968620;
    public static int item_touch_helper_max_drag_scroll_per_frame = 2130968621;
    public static int item_touch_helper_swipe_escape_max_velocity = 2130968622;
    public static int item_touch_helper_swipe_escape_velocity = 2130968623;

    private dimen() {
    }
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131165295;

    private id() {
    }
  }

  public static final class styleable {
    public static int[] RecyclerView;
    public static int RecyclerView_android_clipToPadding;
    public static int RecyclerView_android_descendantFocusability;
    public static int RecyclerView_android_orientation;
    public static int RecyclerView_fastScrollEnabled;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable;
    public static int RecyclerView_fastScrollVerticalThumbDrawable;
    public static int RecyclerView_fastScrollVerticalTrackDrawable;
    public static int RecyclerView_layoutManager;
    public static int RecyclerView_reverseLayout;
    public static int RecyclerView_spanCount;
    public static int RecyclerView_stackFromEnd;

    private styleable() {
    }

    static {
      RecyclerView = new int[] {16842948, 16842987, 16842993, 2130837516, 2130837517, 2130837518, 2130837519, 2130837520, 2130837540, 2130837556, 2130837576, 2130837577};
      RecyclerView_android_clipToPadding = 1;
      RecyclerView_android_descendantFocusability = 2;
      RecyclerView_android_orientation = 0;
      RecyclerView_fastScrollEnabled = 3;
      RecyclerView_fastScrollHorizontalThumbDrawable = 4;
      RecyclerView_fastScrollHorizontalTrackDrawable = 5;
      RecyclerView_fastScrollVerticalThumbDrawable = 6;
      RecyclerView_fastScrollVerticalTrackDrawable = 7;
      RecyclerView_layoutManager = 8;
      RecyclerView_reverseLayout = 9;
      RecyclerView_spanCount = 10;
      RecyclerView_stackFromEnd = 11;
    }
  }
}
