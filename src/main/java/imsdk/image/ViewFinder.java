/*
 * Returns root.findViewById(id), which is null when nothing matches.
 */
package imsdk.image;

import android.view.View;

/**
 * 在一行列表视图中按 ID 查找子控件。
 */
public final class ViewFinder
{
	public static View findView(View root, int id)
	{
		return root.findViewById(id);
	}
}
