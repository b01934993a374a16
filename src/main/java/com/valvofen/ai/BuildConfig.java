package com.valvofen.ai;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valvofen.ai";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.1.12";
  public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";
  public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
  public static final String SUPABASE_URL = "https://project-ref.example";
}
