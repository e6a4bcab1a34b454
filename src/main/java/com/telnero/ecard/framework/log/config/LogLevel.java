/*
 * Pairs each level with a one-letter code and a priority rising from 0 to 7; START and END share
 * the code "N".
 */
package com.telnero.ecard.framework.log.config;

/**
 *	日志等级
 */

public enum LogLevel {
    LEVEL_START("N", 0), LEVEL_VERBOSE("V", 1), LEVEL_INFO("I", 2), LEVEL_DEBUG("D", 3)
    , LEVEL_WARNING("W", 4), LEVEL_ERROR("E", 5), LEVEL_ASSERT("A", 6), LEVEL_END("N", 7);

    private String code;
    private int priority;

    LogLevel(String code, int priority) {
        this.code = code;
        this.priority = priority;
    }

}
