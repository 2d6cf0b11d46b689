/*
 * Static string helpers that all accept null: an emptiness test and its negation, a full stack
 * trace of a Throwable written through a PrintWriter into a StringWriter, and a file-name cleanup
 * that swaps forbidden characters for underscores.
 */
package com.zenrevik.tskit.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 字符串工具
 */
public final class StringUtil {

    /**
     * The private constructor keeps the helper class from being instantiated.
     */
    private StringUtil() {
    }

    /**
     * null或长度为0
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 完整的异常堆栈文本(含cause)，null时返回""
     */
    public static String getStackTraceString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        t.printStackTrace(pw);
        pw.flush();
        return out.toString();
    }

    /**
     * 转为可用作文件名的字符串: 文件名中不允许的字符 \ / : * ? " < > | 与换行、制表符替换为'_'，null返回""
     */
    public static String toFileName(String s) {
        if (s == null) {
            return "";
        }
        // Trimming runs after the replacement, so edge spaces go but an edge tab stays as '_'; for
        // example " a:b\t" becomes " a_b_" and then "a_b_".
        return s.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }
}
