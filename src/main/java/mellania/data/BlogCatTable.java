/*
 * Schema for blog categories: a numeric id, unique across rows, and a display name.
 */
package mellania.data;

public class BlogCatTable extends TableDef {
	public static final String _blogcat_id = "_blogcat_id";
	public static final String _name = "_name";

	BlogCatTable() {
		_T = "BlogCat";

		_COLUMNS = new String[]{
				_blogcat_id,_name
		};
		_TYPES = new int[] {
				TYPE_INT, TYPE_TEXT
		};

		_UNIQUE_INDEX = new String[] {
				_blogcat_id
		};
	}
}
