/* Stand-in for the host platform's logger (log4j underneath). */
package kd.bos.logging;

import org.apache.log4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void warn(String msg) {
        logger.warn(msg);
    }
}
