/*
 * Base for list rows: the row type is set once by the constructor, and visibility, selection,
 * check mark and position are mutable state. Each type check compares getRowType() with one
 * RowType constant, so a subclass that overrides getRowType changes all four answers at once. A
 * null type makes every check false.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

/**
 * リスト行の基底クラス.
 * The row type is fixed by the subclass constructor; the is* methods are derived from it.
 */
public abstract class AbstRowItem implements IRowItem {

	private RowType rowType;
	/**
	 * A new row starts visible, not selected and not checked.
	 */
	private boolean visible = true;
	private boolean selected = false;
	private boolean checked = false;
	/**
	 * -1 means no position has been assigned; only setPosition changes it.
	 */
	private int position = -1;

	/**
	 * コンストラクタ.
	 *
	 * @param rowType 行種別
	 */
	public AbstRowItem(RowType rowType) {
		this.rowType = rowType;
	}

	@Override
	public RowType getRowType() {
		return rowType;
	}

	@Override
	public boolean isMenu() {
		return getRowType() == RowType.MENU;
	}

	@Override
	public boolean isHeader() {
		return getRowType() == RowType.HEADER;
	}

	@Override
	public boolean isContent() {
		return getRowType() == RowType.CONTENT;
	}

	@Override
	public boolean isFooter() {
		return getRowType() == RowType.FOOTER;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}
}
