package com.ixdeto.widget;

public final class R {
  private R() {}

  public static final class id {
    private id() {}
    public static int brand_widget_root = 2131165264;
    public static int widget_root = 2131165540;
    public static int widget_header = 2131165537;
    public static int widget_title = 2131165542;
    public static int widget_progress = 2131165538;
    public static int widget_refresh = 2131165539;
    public static int widget_section_title = 2131165541;
    public static int task_list = 2131165499;
    public static int empty_view = 2131165346;
    public static int task_row = 2131165500;
    public static int task_complete = 2131165498;
    public static int task_title = 2131165501;
  }

  public static final class layout {
    private layout() {}
    public static int lumo_widget = 2131361871;
    public static int lumo_widget_task = 2131361873;
    public static int lumo_widget_section = 2131361872;
    public static int lumo_brand_widget = 2131361870;
  }

  public static final class drawable {
    private drawable() {}
    public static int widget_background = 2131099879;
    public static int widget_task_background = 2131099883;
    public static int widget_tag_background = 2131099882;
    public static int widget_complete_circle = 2131099880;
    public static int widget_complete_done_circle = 2131099881;
    public static int widget_task_daily = 2131099885;
    public static int widget_task_project = 2131099888;
    public static int widget_task_learning = 2131099886;
    public static int widget_task_other = 2131099887;
    public static int widget_task_completed = 2131099884;
  }

  public static final class xml {
    private xml() {}
    public static int lumo_widget_info = 2131820547;
    public static int lumo_widget_wide_info = 2131820548;
    public static int lumo_brand_widget_info = 2131820546;
  }
}
