package uk.co.ralterel.resell;

public final class BuildConfig {
  public static final String APPLICATION_ID="uk.co.ralterel.resell";
  public static final String BUILD_TYPE="debug";
  public static final boolean DEBUG=Boolean.parseBoolean("true");
  public static final String API_BASE_URL=System.getProperty("resell.api","https://backend.example/api/");
  public static final int VERSION_CODE=1;
  public static final String VERSION_NAME="0.1.0";
}
