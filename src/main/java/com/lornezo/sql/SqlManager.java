/*
 * Holds one shared configuration object, reached through instance(), that keeps the root folder of
 * the SQL XML files and a developer-mode flag for other code to read.
 */
package com.lornezo.sql;

public class SqlManager {

    /**
     * Created when the class loads, so instance() never returns null.
     */
    private static final SqlManager manager = new SqlManager();

    /*sql配置文件目录，包含子目录*/
    private String xmlPath;

    /*开发者模式*/
    private boolean devMode;

    public static SqlManager instance() {
        return manager;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public boolean getDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }
}
