/*
 * Named SLF4J loggers shared as interface constants, so any class can use them by name.
 */
package hdi.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Loggers {
    Logger ediLogger = LoggerFactory.getLogger("EdiLogger");

    Logger ediConsoleLogger = LoggerFactory.getLogger("EdiConsoleLogger");

    Logger feedbackLogger = LoggerFactory.getLogger("FeedbackLogger");
}
