/*
 * Holds a table's layout: its name, parallel arrays of non-id column names and types, and lists of
 * unique and other indexed columns. _id is reserved as the row id. Subclasses fill these public
 * fields in their constructors.
 */
package mellania.data;

/**
 * 定义子表的格式
 *
 * 子表由ID和若干列组成，_ID保留作为ID列名
 *
 * 必须指定：表名，每列的类型，每列的名字
 */
public class TableDef {
    public static final String _ID = "_id"; // ID列名，用于标识每一行

    public String _T; // 表格名字
    public int[] _TYPES; // 列的类型（非_ID）
    public String[] _COLUMNS; // 列的名字（非_ID）
    public String[] _UNIQUE_INDEX; // 设定唯一性的列名（_ID除外)
    public String[] _OTHER_INDEX; // 其他索引

    public static final int TYPE_INT = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_DATETIME = 3;
}
