/*
 * Loads named SQL statements from XML files into a shared in-memory map and renders them on
 * request. getSqlNative looks up an element by "namespace.id", inlines or leaves out its "if"
 * children by testing them against the parameter map, then pastes "@name" values straight into the
 * text. getSqlHandler passes that text to handlerSqlParam, which turns "#{name}" markers into "?"
 * placeholders and collects their values in text order in a SqlHelp. init must have filled the map
 * before any lookup, and in dev mode every lookup reloads it.
 */
package com.lornezo.sql.util;

import com.lornezo.sql.SqlManager;
import com.greenpineyu.fel.FelEngine;
import com.greenpineyu.fel.context.FelContext;
import com.greenpineyu.fel.context.MapContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlHandler {

    protected static final Logger logger = LoggerFactory.getLogger(SqlHandler.class);

    /**
     * Readers see either the old or the new map, because init swaps the whole reference only after
     * every file has parsed; any failure during loading clears it instead.
     */
    private static Map<String, Element> elMap = new ConcurrentHashMap<String, Element>();

    /**
     * Each file's root "name" attribute is the namespace and each "sql" child's "id" completes the
     * key, so name="user" with id="list" gives "user.list". If no files are found, the previous
     * map stays in place.
     */
    public static void init() {
        try {
            SAXReader reader = new SAXReader();
            /* 禁止解析外部实体 */
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            List<File> list = getFileList();

            Map<String, Element> tmp = new ConcurrentHashMap<String, Element>();

            if (list != null && list.size() > 0) {
                Document document;
                Element root;
                String spaceName;
                Iterator<Element> i;
                Element sql;
                String id;
                for (File f : list) {
                    document = reader.read(f);
                    root = document.getRootElement();
                    spaceName = root.attributeValue("name");
                    i = root.elementIterator("sql");
                    while (i.hasNext()) {
                        sql = i.next();
                        id = sql.attributeValue("id");
                        String key = spaceName + "." + id;
                        // A key seen twice across all files aborts the whole load; the catch below
                        // then empties the map.
                        if (tmp.keySet().contains(key)) {
                            throw new RuntimeException("命名空间【" + key + "】重复！文件:"
                                    + f.getAbsolutePath());
                        }
                        tmp.put(key, sql);
                    }
                }
                elMap = tmp;
            }
        } catch (Exception e) {
            elMap.clear();
            logger.error("加载sql配置失败", e);
        }
    }

    private static List<File> getFileList() {
        List<File> files = new ArrayList<File>();
        String url = SqlManager.instance().getXmlPath();
        try {
            files = getFile(url, ".xml");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("读取sql配置文件出错，sql文件配置目录为：" + url);
        }
        return files;
    }

    /**
     * Walks directories recursively and lower-cases file names before the suffix test, so "A.XML"
     * matches ".xml". A path that does not exist only prints a trace and yields an empty list.
     */
    private static List<File> getFile(String dir, String suffix) {
        List<File> list = new ArrayList<File>();
        File file = new File(dir);
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File tmp : file.listFiles()) {
                    list.addAll(getFile(tmp.getAbsolutePath(), suffix));
                }
            } else {
                if (file.getName().toLowerCase().endsWith(suffix)) {
                    list.add(file);
                }
            }
        } else {
            try {
                throw new IOException("sql文件目录不存在！路径：" + dir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Serializes the element to XML text and rewrites that string instead of the DOM. A true "if"
     * child is swapped for a CDATA section holding its trimmed text. Reparsing at the end and
     * keeping only the root's own text drops every "if" element still left, which removes the
     * blocks whose condition failed.
     */
    private static String resolveSql(Element el, Map<String, Object> paraMap) {
        String sql = el.asXML();
        Iterator<Element> it = el.elementIterator();
        String ifStr, value, k, v;
        if (paraMap == null) {
            paraMap = new HashMap<String, Object>();
        }
        /* test表达式的变量：参数值 */
        FelContext ctx = new MapContext();
        // Every value enters the expression context as a string, with null turned into "".
        for (String s : paraMap.keySet()) {
            ctx.set(s, replaceParam(paraMap.get(s)));
        }
        Element node;
        Object o;
        while (it.hasNext()) {
            node = it.next();
            if ("if".equals(node.getName())) {
                ifStr = node.asXML();
                value = node.getTextTrim();
                // CDATA keeps characters such as "<" in the SQL from breaking the reparse at the
                // end.
                value = "<![CDATA[ " + value + "]]>";
                k = node.attributeValue(IfType.test.toString());
                // Attributes are checked in a fixed order: test, isEmp, isNotEmp, isNull,
                // isNotNull. The first one that is present and non-empty decides the block.
                if (!isNotEmpty(k)) {

                    k = node.attributeValue(IfType.isEmp.toString());
                    if (isNotEmpty(k)) {
                        // isEmp holds only when the key is present with a value that prints as "";
                        // a missing key or a null value leaves the block out.
                        o = paraMap.get(k);
                        if (o != null) {
                            v = String.valueOf(o);
                            if ("".equals(v)) {
                                sql = sql.replace(ifStr, value);
                            }
                        }
                        continue;
                    }

                    k = node.attributeValue(IfType.isNotEmp.toString());
                    if (isNotEmpty(k)) {
                        o = paraMap.get(k);
                        if (o != null) {
                            v = String.valueOf(o);
                            if (!"".equals(v)) {
                                sql = sql.replace(ifStr, value);
                            }
                        }
                        continue;
                    }

                    k = node.attributeValue(IfType.isNull.toString());
                    if (isNotEmpty(k)) {
                        // A missing key counts as null here, so the block is kept.
                        o = paraMap.get(k);
                        if (o == null) {
                            sql = sql.replace(ifStr, value);
                        }
                        continue;
                    }

                    k = node.attributeValue(IfType.isNotNull.toString());
                    if (isNotEmpty(k)) {
                        o = paraMap.get(k);
                        if (o != null) {
                            sql = sql.replace(ifStr, value);
                        }
                    }

                    continue;
                } else {
                    try {
                        // The block is kept only when the FEL result prints as "true". An
                        // evaluation error is logged and the block is left out.
                        if ("true".equals(String.valueOf(FelEngine.instance.eval(k, ctx)))) {
                            sql = sql.replace(ifStr, value);
                        }
                    } catch (Exception e) {
                        logger.error("解析表达式出错：" + k, e);
                    }
                    continue;
                }
            }
        }
        Document doc;
        try {
            // If the reparse fails, the trace is printed and the serialized XML, tags included, is
            // returned.
            doc = DocumentHelper.parseText(sql);
            sql = doc.getRootElement().getTextTrim();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return sql;
    }

    /**
     * Every offset is taken from the unchanged str, so replacing one key's markers cannot shift
     * another key's positions. Example: "a=#{x} and b=#{y} or c=#{x}" with x=1 and y=2 finds
     * offsets 2, 13 and 23, giving arr [1,2,1] and sql "a=? and b=? or c=?". Markers whose names
     * are not keys of the map stay as text.
     */
    public static SqlHelp handlerSqlParam(String sql, Map<String, Object> paraMap) {
        /* 参数值和位置 */
        Map<Object, Object> valueMap = new HashMap<Object, Object>();
        /* 参数位置 */
        List<Integer> list = new ArrayList<Integer>();
        SqlHelp help = new SqlHelp();
        int i;
        if (paraMap != null) {
            String str = sql;
            for (String s : paraMap.keySet()) {
                String p = "#{" + s + "}";
                i = 0;
                while ((i = str.indexOf(p, i)) != -1) {
                    valueMap.put(i, paraMap.get(s));
                    list.add(i);
                    i = i + p.length();
                }
                sql = sql.replace(p, "?");
            }

            /* 排序获取参数值 */
            Collections.sort(list);
            // The offsets are distinct, so valueMap has as many entries as list.
            Object[] objArr = new Object[valueMap.size()];
            i = 0;
            for (int n : list) {
                objArr[i] = valueMap.get(n);
                i++;
            }
            help.arr = objArr;
        } else {
            help.arr = new Object[0];
        }
        help.sql = sql;
        return help;
    }

    private static String replaceParam(Object obj) {
        // Gives the expression context "" instead of null.
        if (obj == null) {
            return "";
        }
        return String.valueOf(obj);
    }

    /**
     * Types not listed here, such as Integer, count as empty.
     */
    private static boolean isNotEmpty(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj.getClass().isArray()) {
            return Array.getLength(obj) > 0;
        } else if (obj instanceof Collection<?>) {
            return ((Collection<?>) obj).size() > 0;
        } else if (obj instanceof Map<?, ?>) {
            return ((Map<?, ?>) obj).size() > 0;
        } else if (obj instanceof String) {
            return !"".equals(obj);
        } else {
            return false;
        }
    }

    /**
     * The constant names are the attribute names read from "if" elements.
     */
    public enum IfType {
        isNull, isNotNull, isEmp, isNotEmp, test
    }

    public static String getSqlNative(String sqlId, Map<String, Object> paraMap) {
        /*开发者模式  一直读取文件系统，方便开发者更改配置文件及时生效*/
        if (SqlManager.instance().getDevMode()) {
            init();
        }
        String sql = null;
        try {
            // An unknown id gives a null element, which fails inside resolveSql; the failure is
            // logged and null is returned.
            Element el = elMap.get(sqlId);
            sql = resolveSql(el, paraMap);
            if (paraMap != null && paraMap.keySet().size() > 0) {
                List<String> list = new ArrayList<String>();
                list.addAll(paraMap.keySet());
                // Longer keys are replaced first, so "@idx" is not partly consumed by a key "id".
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        if (o1 == null || o2 == null) {
                            return 0;
                        }
                        return o2.length() - o1.length();
                    }
                });

                for (String s : list) {
                    // Values are concatenated as text, and a null value becomes the literal
                    // "null".
                    sql = sql.replace("@" + s, paraMap.get(s) + "");
                }
            }
        } catch (Exception e) {
            logger.error("未找到sqlId 【" + sqlId + "】", e);
        }
        return sql;
    }

    public static SqlHelp getSqlHandler(String sqlId, Map<String, Object> paraMap) {
        String sql = getSqlNative(sqlId, paraMap);
        SqlHelp help = new SqlHelp();
        // For null or empty SQL, both fields of the returned SqlHelp stay null.
        if (isNotEmpty(sql)) {
            help = SqlHandler.handlerSqlParam(sql, paraMap);
        }
        return help;
    }
}
