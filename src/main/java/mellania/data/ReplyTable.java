/*
 * Describes the "Reply" table, with one row per floor of a post keyed by its header id. Each row
 * holds per-reply image counters, a URL and a status, all placed into the TableDef fields.
 */
package mellania.data;

public class ReplyTable extends TableDef {
    public static final String _header_id = "_header_id";
    public static final String _floor = "_floor";
    public static final String _time = "_time";
    public static final String _user = "_user";
    public static final String _status = "_status";
    public static final String _imagepending = "_imagepending";
    public static final String _imagebad = "_imagebad";
    public static final String _imagegood = "_imagegood";
    public static final String _url = "_url";
    public static final String FLOOR_NEWS_0 = "zzzzz";

    public ReplyTable() {
        _T = "Reply";
        // Types are matched by position to _COLUMNS, where _status comes last rather than in
        // declaration order, so both arrays must be edited together.
        _TYPES = new int[] {TYPE_INT, TYPE_TEXT, TYPE_INT,
                TYPE_TEXT, TYPE_INT, TYPE_INT, 
                TYPE_INT, TYPE_TEXT, TYPE_INT, };

        _COLUMNS = new String[] {_header_id, _floor, _time,
                _user, _imagepending, _imagebad, 
                _imagegood, _url, _status,};

        // Allows only one row for each (_header_id, _floor) pair.
        _UNIQUE_INDEX = new String[]{"_header_id", "_floor"};
    }

}
