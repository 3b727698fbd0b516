/*
 * Command-line demo that points the shared configuration at the XML folder given as the first
 * argument and loads it. It turns the remaining name=value arguments into a parameter map, then
 * prints the statement for the given sqlId, first with its placeholders kept and then in prepared
 * form with its value array.
 */
package com.lornezo.sql;

import com.lornezo.sql.util.SqlHandler;
import com.lornezo.sql.util.SqlHelp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例：Example xml目录 sqlId name=value ...
 */
public class Example {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("用法：Example xml目录 sqlId [name=value ...]");
            return;
        }
        SqlManager.instance().setXmlPath(args[0]);
        SqlHandler.init();

        Map<String, Object> paraMap = new HashMap<String, Object>();
        for (int i = 2; i < args.length; i++) {
            int n = args[i].indexOf('=');
            // Splits at the first '=', so "a=b=c" gives key a and value "b=c", and every value
            // stays a String; an argument without '=' gives n = -1 and substring throws.
            paraMap.put(args[i].substring(0, n), args[i].substring(n + 1));
        }

        System.out.println("native: " + SqlHandler.getSqlNative(args[1], paraMap));
        SqlHelp help = SqlHandler.getSqlHandler(args[1], paraMap);
        System.out.println("sql:    " + help.sql);
        System.out.println("arr:    " + Arrays.toString(help.arr));
    }
}
