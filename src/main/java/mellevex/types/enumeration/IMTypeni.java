/*
 * Reads normality settings from a properties set that IMEnv builds from two config paths, one
 * under the CONF setting and one under CLASSES_HOME, fetching it again on every accessor call so
 * an edited file takes effect at once. Boolean settings share one parser, text settings fall back
 * to fixed defaults, and getNumeric maps the two constants to codes.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;

import java.util.Properties;

/**
 * Normality indicator (NORMAL, ABNORMAL). The settings come from the type config normality.cfg,
 * read on each call, each with a default.
 */
public class IMTypeni extends IMType {

  public static final String NORMAL = "NORMAL";
  public static final String ABNORMAL = "ABNORMAL";

  private static Properties getSettings() {
    return IMEnv.getConfigProperties(IMEnv.getEnv("CONF") + "/types/normality.cfg",
                                     IMEnv.getEnv("CLASSES_HOME") + "/mellevex/types/config/normality.cfg");
  }

  /**
   * A missing key falls back to the text of dflt; any value other than "true" in some letter case,
   * after trimming, counts as false, so " TRUE " turns a flag on and "yes" or "1" turn it off.
   */
  private static boolean getFlag(String key, boolean dflt) {
    return "true".equalsIgnoreCase(getSettings().getProperty(key, String.valueOf(dflt)).trim());
  }

  public static boolean isNormalityShown() {
    return getFlag("shown", true);
  }

  public static boolean isNormalByDefault() {
    return getFlag("normalByDefault", true);
  }

  public static boolean isUnknownNormal() {
    return getFlag("unknownNormal", false);
  }

  public static String getNormalityLabel() {
    return getSettings().getProperty("label", "Normal");
  }

  public static String getNormalValue() {
    return getSettings().getProperty("normalValue", "normal");
  }

  public static String getAbnormalValue() {
    return getSettings().getProperty("abnormalValue", "abnormal");
  }

  /**
   * NORMAL gives 1, ABNORMAL 2, anything else 0.
   */
  public static int getNumeric(String value) {
    // Calling equals on the constant lets a null value fall through to 0 without a
    // NullPointerException.
    if (NORMAL.equals(value)) return 1;
    if (ABNORMAL.equals(value)) return 2;
    return 0;
  }
}
