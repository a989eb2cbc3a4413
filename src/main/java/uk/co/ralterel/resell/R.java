package uk.co.ralterel.resell;

public final class R {
  private R(){}
  public static final class style { public static int AppTheme=2131558405; private style(){} }
  public static final class xml { public static int file_paths=2131689472; private xml(){} }
}
