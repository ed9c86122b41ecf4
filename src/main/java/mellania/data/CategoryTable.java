/*
 * Schema for categories: a type (one of the CTYPE_ values), a display name, an _ename that is the
 * unique key, and a subscription flag.
 */
package mellania.data;

public class CategoryTable extends TableDef {
	public static final int CTYPE_NEWS = 1;
	public static final int CTYPE_BBS = 2;
	public static final int CTYPE_BLOG = 3;
	
	public static final String _type = "_type";
	public static final String _name = "_name";
	public static final String _ename = "_ename";
	public static final String _subscribed = "_subscribed";

	public CategoryTable() {
		_T = "Category";
		_TYPES = new int[]{
				TYPE_INT,TYPE_TEXT,TYPE_TEXT,TYPE_INT
		};
		_COLUMNS = new String[]{
				_type,_name,_ename,_subscribed
		};

		_UNIQUE_INDEX = new String[]{
			_ename
		};
	}

}
