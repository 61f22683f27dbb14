/*
 * Builds slf4j loggers through kd.bos.mc.common.log.LoggerBuilder, which is found by reflection
 * once when the class loads. If that lookup fails, the error is logged with log4j and every later
 * getLogger call throws KDException.
 */
package kd.bos.mc.selfupgrade;

import java.lang.reflect.Method;

import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

public class LoggerFactory {
    private static final Logger innerLog = Logger.getLogger(LoggerFactory.class);

    private static Class<?> loggerBuilder;

    private static Method getLogger;

    static {
        try {
            loggerBuilder = Class.forName("kd.bos.mc.common.log.LoggerBuilder");
            getLogger = loggerBuilder.getDeclaredMethod("getLogger", Class.class);
        } catch (Exception e) {
            innerLog.error("init logger error.", e);
        }
    }

    public static org.slf4j.Logger getLogger(Class clazz) {
        try {
            return (org.slf4j.Logger)getLogger.invoke(loggerBuilder, clazz);
        } catch (Exception e) {
            innerLog.error("getLogger error. class: " + clazz, e);
            throw new KDException("initialize logger error. class:" + clazz);
        }
    }

}
