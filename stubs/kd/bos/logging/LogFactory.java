/* Stand-in for the host platform's log factory (log4j underneath). */
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(Logger.getLogger(cls));
    }
}
