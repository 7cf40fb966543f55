/* Stand-in for the host platform's configuration: system property, else environment variable. */
package kd.bos.util;

public class ConfigurationUtil {
    public static String getString(String key) {
        String v = System.getProperty(key);
        if (v == null) v = System.getenv(key);
        if (v == null && "JAVA_HOME".equals(key)) v = System.getProperty("java.home");
        return v;
    }
}
