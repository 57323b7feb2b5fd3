package nz.ac.talritia.mg7001.oscilloscopeAdv;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nz.ac.talritia.mg7001.oscilloscopeAdv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "3.21";
}
