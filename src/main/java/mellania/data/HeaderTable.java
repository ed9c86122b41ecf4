/*
 * Describes the "Header" table of posts by filling the fields inherited from TableDef with its
 * table name, column names and types, and a unique column pair. It also cuts a post id out of a
 * post URL, and defines the status and hot-level codes that other code stores in _status and _hot.
 */
package mellania.data;

public class HeaderTable extends TableDef {
    public static final String _category_id = "category_id";
    public static final String _url = "_url";
    public static final String _title = "_title";
    public static final String _time = "_time";
    public static final String _source = "_source";
    public static final String _status = "_status";
    public static final String _imagepending = "_imagepending";
    public static final String _imagebad = "_imagebad";
    public static final String _imagegood = "_imagegood";
    public static final String _read = "_read";
    public static final String _sticky = "_sticky";
    public static final String _bytes = "_bytes";
    public static final String _hot = "_hot";

    public static final String _nid = "_nid";

    public static final int STATUS_WAITING = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_DELETED = 3;
    public static final int STATUS_ERROR = 4;
    public static final int STATUS_BOOKMARKED = 5;
    public static final int STATUS_TO_DELETE = 6;

    public static final int HOT_CURRENT = 1;   // 当前热帖
    public static final int HOT_WEEK = 2;      // 一周热帖
    public static final int HOT_MONTH = 3;     // 一月热帖

    public HeaderTable() {
        _T = "Header";
        // _TYPES and _COLUMNS are parallel arrays, so entry i of one is the type of entry i of the
        // other. Here _url, _title and _source are text and every other column is an int. A new
        // column must be inserted at the same position in both arrays.
        _TYPES = new int[] {TYPE_INT, TYPE_TEXT,TYPE_TEXT,
                TYPE_INT, TYPE_TEXT, TYPE_INT,
                TYPE_INT, TYPE_INT, TYPE_INT,
                TYPE_INT, TYPE_INT, TYPE_INT,
                TYPE_INT, TYPE_INT, };

        _COLUMNS = new String[] {_category_id, _url, _title,
                _time, _source, _status,
                _imagepending, _imagebad, _imagegood,
                _read, _sticky, _bytes,
                _hot, _nid,};

        // Enforces one row per (category_id, _url) pair, using the same strings as _category_id
        // and _url.
        _UNIQUE_INDEX = new String[]{"category_id", "_url"};
    }

    public static String getPostId(final String bbsname, final String url) {
        // Takes the last path segment and drops its last five characters. For example,
        // "/x/abc_42.html" gives "abc_42". A segment shorter than five characters makes substring
        // throw.
        String tmp = url.substring(url.lastIndexOf('/') + 1, url.length() - 5);
        if (tmp.startsWith(bbsname)) {
            // Skips the bbsname plus one separator character, so with bbsname "abc" the result
            // "abc_42" becomes "42".
            tmp = tmp.substring(bbsname.length() + 1);
        }
        return tmp;
    }
}
