package com.pelralin.pokerrankingtv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pelralin.pokerrankingtv";
  public static final String BUILD_TYPE = "release";
  public static final String RANKING_PHOTO_ORIGINS = "https://ranking-photos.example";
  public static final String VERSION_NAME = "V40";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 40;
}
