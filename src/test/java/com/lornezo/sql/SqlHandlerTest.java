/*
 * JUnit tests that write small XML files into a temporary folder, point the shared SqlManager at
 * that folder, call SqlHandler.init() and check the SQL that comes back. They cover recursive
 * loading, conditional if elements, text substitution, prepared placeholders, reloading in
 * developer mode and errors that yield null. Because SqlManager is a single shared object, every
 * test depends on setUp resetting it first.
 */
package com.lornezo.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lornezo.sql.util.SqlHandler;
import com.lornezo.sql.util.SqlHelp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqlHandlerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        // Both fields must be reset because the singleton keeps values from earlier tests, such as
        // devMode true left by devModeReloadsEditedFiles.
        SqlManager.instance().setXmlPath(dir.getRoot().getAbsolutePath());
        SqlManager.instance().setDevMode(false);
    }

    /**
     * Wraps the sql elements in a sqls root whose name attribute is the namespace that prefixes
     * ids such as "load.one"; it creates subfolders and overwrites any existing file.
     */
    private void write(String path, String name, String sqls) throws IOException {
        File f = new File(dir.getRoot(), path);
        f.getParentFile().mkdirs();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sqls name=\"" + name + "\">" + sqls + "</sqls>";
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes alternating key and value arguments; an odd count makes kv[i + 1] throw, and each key
     * must be a String.
     */
    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void loadsEveryXmlUnderTheFolder() throws IOException {
        write("a.xml", "load", "<sql id=\"one\">select 1</sql>");
        write("sub/b.xml", "load2", "<sql id=\"two\">select 2</sql>");
        /* 非xml文件不读取，否则命名空间重复 */
        write("sub/c.txt", "load", "<sql id=\"one\">select 3</sql>");
        SqlHandler.init();

        assertEquals("select 1", SqlHandler.getSqlNative("load.one", null));
        // The file in sub/ is found, so loading searches subfolders too.
        assertEquals("select 2", SqlHandler.getSqlNative("load2.two", null));
    }

    @Test
    public void nativeSqlKeepsIfsAndFillsText() throws IOException {
        write("n.xml", "native", "<sql id=\"find\">select *\n  from @table_@tab where 1 = 1"
                + "<if isNotEmp=\"name\">and name = #{name}</if>"
                + "<if isNull=\"age\">and age is null</if>"
                + "<if test=\"role == 'admin'\">and admin = 1</if></sql>");
        SqlHandler.init();

        // Shows that the newline and indentation collapse to single spaces, that @table and @tab
        // are replaced even beside an underscore, that #{name} stays as written, and that a
        // missing age counts as null.
        assertEquals("select * from user_2024 where 1 = 1 and name = #{name} and age is null and admin = 1",
                SqlHandler.getSqlNative("native.find", params("table", "user", "tab", "2024", "name", "bob", "role", "admin")));
    }

    @Test
    public void ifKindsFollowTheParams() throws IOException {
        write("i.xml", "kinds", "<sql id=\"q\">q"
                + "<if isEmp=\"a\">emp</if>"
                + "<if isNotEmp=\"a\">notEmp</if>"
                + "<if isNull=\"b\">null</if>"
                + "<if isNotNull=\"b\">notNull</if>"
                + "<if test=\"c == '2'\">two</if></sql>");
        SqlHandler.init();

        // a is "" so isEmp holds, b is "" but present so isNotNull holds, and c is 0, not '2'.
        assertEquals("q emp notNull", SqlHandler.getSqlNative("kinds.q", params("a", "", "b", "", "c", 0)));
        // A missing a satisfies neither isEmp nor isNotEmp, a missing b satisfies isNull, and "1"
        // fails the test.
        assertEquals("q null", SqlHandler.getSqlNative("kinds.q", params("c", "1")));
        // The Integer 2 satisfies test "c == '2'", so values of other types compare equal to the
        // quoted text.
        assertEquals("q notEmp null two", SqlHandler.getSqlNative("kinds.q", params("a", "x", "c", 2)));
    }

    @Test
    public void valuesAreTakenAsTheyAre() throws IOException {
        write("v.xml", "value", "<sql id=\"q\">select * from @table where 1 = 1"
                + "<if test=\"ab == '2'\">and ab = 2</if>"
                + "<if test=\"a ==\">and bad = 1</if>"
                + "<if test=\"a != ''\">and a = #{a}</if></sql>");
        SqlHandler.init();

        // "v$session" is inserted literally, ab is not mistaken for a, the incomplete test "a =="
        // drops its clause, and "O'Neil" is never put into the text.
        assertEquals("select * from v$session where 1 = 1 and ab = 2 and a = #{a}",
                SqlHandler.getSqlNative("value.q", params("table", "v$session", "a", "O'Neil", "ab", "2")));
    }

    @Test
    public void preparedSqlHoldsValuesInStatementOrder() throws IOException {
        write("p.xml", "prep", "<sql id=\"q\">select * from t where a = #{a} and b = #{b} or a = #{a}</sql>");
        SqlHandler.init();

        SqlHelp help = SqlHandler.getSqlHandler("prep.q", params("b", 2, "a", 1));
        // Each #{name} becomes ? and its value is appended in order of appearance, repeats
        // included, whatever the map order.
        assertEquals("select * from t where a = ? and b = ? or a = ?", help.sql);
        assertArrayEquals(new Object[] {1, 2, 1}, help.arr);

        help = SqlHandler.handlerSqlParam("select #{a}", null);
        // With null parameters the placeholders are left unchanged and the array is empty.
        assertEquals("select #{a}", help.sql);
        assertArrayEquals(new Object[0], help.arr);
    }

    @Test
    public void devModeReloadsEditedFiles() throws IOException {
        write("d.xml", "dev", "<sql id=\"q\">select 1</sql>");
        SqlManager.instance().setDevMode(true);
        SqlHandler.init();
        assertEquals("select 1", SqlHandler.getSqlNative("dev.q", null));

        write("d.xml", "dev", "<sql id=\"q\">select 2</sql>");
        // The file is rewritten without calling init again, so developer mode must be what makes
        // the lookup read the new text.
        assertEquals("select 2", SqlHandler.getSqlHandler("dev.q", null).sql);
    }

    @Test
    public void errorsAreLoggedNotThrown() throws IOException {
        write("x.xml", "dup", "<sql id=\"q\">select 1</sql>");
        write("y.xml", "dup", "<sql id=\"q\">select 2</sql>");
        SqlHandler.init();
        // Two files that share a namespace and id give null rather than an exception.
        assertNull(SqlHandler.getSqlNative("dup.q", null));

        assertNull(SqlHandler.getSqlNative("none.q", null));
        // An unknown id still returns a SqlHelp, but with sql null.
        assertNull(SqlHandler.getSqlHandler("none.q", null).sql);

        SqlManager.instance().setXmlPath(new File(dir.getRoot(), "missing").getAbsolutePath());
        // A missing folder makes init log rather than throw, and lookups then return null.
        SqlHandler.init();
        assertNull(SqlHandler.getSqlNative("dup.q", null));
    }
}
