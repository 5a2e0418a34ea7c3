package com.pridavio.monaura;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pridavio.monaura.cn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "china";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.2";
  public static final String CHINA_LICENSE_ENVIRONMENT = "production";
  public static final String CHINA_LICENSE_PUBLIC_KEY = "MFkwEwMOQaPVry1HJNVMDdWFkg0UTJvDEcHPdWqGtJaiP1dr58aVlssKkxan+ql/LnzPnp3bnEMM4fjI/SoFl9NSArzlin4NOYy/uArXOQPv5+OMbopsRAKCNi==";
  public static final String CHINA_LICENSE_URL = "https://license.budget.example";
  public static final String CHINA_PURCHASE_GUIDE_URL = "https://budget.example/zh/android-pro/";
}
