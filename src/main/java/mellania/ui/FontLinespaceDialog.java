/*
 * A dialog with four buttons that step the font size and the line spacing. Each press stores the
 * new value in preferences and tells the fragment currently shown to redraw. Font changes reach
 * ArticleFragment and HeaderFragment; line-spacing changes reach only ArticleFragment.
 */
package mellania.ui;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import mellania.app.R;
import mellania.common.Util;

public class FontLinespaceDialog extends Dialog {

	private int _fontSize;
	private int _linespace;
	private MainActivity _activity;

	public FontLinespaceDialog(MainActivity activity) {
		super(activity);
		_activity = activity;
		setTitle(R.string.font_title);

		setContentView(R.layout.d_font);

		// Both values start from preferences, defaulting to 14 and 1. The buttons change them from
		// there.
		_fontSize = Util.instance().getPref(Util.PREF_FONT_SIZE, 14);
		_linespace = Util.instance().getPref(Util.PREF_LINE_SPACE, 1);

		findViewById(R.id.btn_font_minus).setOnClickListener(_fontMinusClicker);
		findViewById(R.id.btn_font_plus).setOnClickListener(_fontPlusClicker);
		findViewById(R.id.btn_linespace_minus).setOnClickListener(_linespaceMinusClicker);
		findViewById(R.id.btn_linespace_plus).setOnClickListener(_linespacePlusClicker);
	}

	/**
	 * Saves the value before notifying, so the fragment can read the new size from preferences.
	 */
	private void fontChanged() {
		Util.instance().setPref(Util.PREF_FONT_SIZE, _fontSize);

		Fragment fr = _activity.getCurrentFragment();
		if(fr instanceof ArticleFragment) {
			((ArticleFragment) fr).fontChanged();
		} else if(fr instanceof HeaderFragment) {
			((HeaderFragment) fr).fontChanged();
		}
	}

	private void linespaceChanged() {
		Util.instance().setPref(Util.PREF_LINE_SPACE, _linespace);
		Fragment fr = _activity.getCurrentFragment();
		if(fr instanceof ArticleFragment) {
			((ArticleFragment) fr).lineSpaceChanged();
		}
	}

	private View.OnClickListener _fontMinusClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_fontSize--;
			fontChanged();
		}
	};
	private View.OnClickListener _fontPlusClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_fontSize++;
			fontChanged();
		}
	};

	private View.OnClickListener _linespaceMinusClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Keeps the line spacing at 1 or more. At 1 the press does nothing and nothing is
			// saved.
			if(_linespace > 1) {
				_linespace--;
				linespaceChanged();
			}
		}
	};
	private View.OnClickListener _linespacePlusClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_linespace++;
			linespaceChanged();
		}
	};

}
