/*
 * Holds SQL with "?" placeholders and the values for them, in order.
 */
package com.lornezo.sql.util;

public class SqlHelp {

    /*sql语句*/
    public String sql;

    /*参数值*/
    public Object[] arr;

}
