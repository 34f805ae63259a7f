/*
 * Immutable menu item: the constructor sets all three final fields, and only getters follow.
 */
package imsdk.views.model;

/**
 * 加号面板里新增的一个菜单项：图标、名称和名称颜色（0 表示用默认颜色）。
 */
public final class PlusMenu
{
	private final int mMenuImageresId;

	private final String mMenuName;

	private final int mMenuNameColor;

	public PlusMenu(int menuImageresId, String menuName, int menuNameColor)
	{
		mMenuImageresId = menuImageresId;
		mMenuName = menuName;
		mMenuNameColor = menuNameColor;
	}

	public int getMenuImageresId()
	{
		return mMenuImageresId;
	}

	public String getMenuName()
	{
		return mMenuName;
	}

	public int getMenuNameColor()
	{
		return mMenuNameColor;
	}
}
