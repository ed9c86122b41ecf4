/*
 * Schema for blog subcategories, each keyed by its parent blog category id and its own sub id; the
 * pair is unique.
 */
package mellania.data;

public class BlogCatSubTable extends TableDef {
	public static final String _blogcat_id = "_blogcat_id";
	public static final String _blogcatsub_id = "_blogcatsub_id";
	public static final String _name = "_name";

	BlogCatSubTable() {
		_T = "BlogCatSub";

		_COLUMNS = new String[] {
				_blogcat_id, _blogcatsub_id, _name
		};
		_TYPES = new int[] {
				TYPE_INT, TYPE_INT, TYPE_TEXT
		};
		_UNIQUE_INDEX = new String[] {
				_blogcat_id, _blogcatsub_id
		};
	}
}
