/*
 * Stand-in for the console's logger builder: hands out slf4j loggers (bound to log4j).
 */
package kd.bos.mc.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerBuilder {
    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
