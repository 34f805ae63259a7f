package imsdk.animation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import imsdk.chatview.BaseChatView;
import imsdk.image.DensityUtils;
import imsdk.image.EmoticonLoader;
import imsdk.image.ResourceIdHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 表情选择面板：把表情按每页 3 行 7 列放进 ViewPager，页码圆点放在索引面板里。
 * Loads the face list (raw resource im_faces) and starts the emoticon download when built. A tap
 * posts MSG_SEND_CLASSICAL_EMOTION with the face text, e.g. "{/fac:smile.gif}" or "[DEL]0".
 */
public final class EmotionManager
{
	private static final int COLUMNS = 7;

	/**
	 * 21 faces fill 3 rows of COLUMNS.
	 */
	private static final int FACES_PER_PAGE = 21;

	private final Activity mActivity;

	private final ViewPager mViewPager;

	private final View mIndexPanel;

	private final Handler mHandler;

	private final List<GridView> mPages = new ArrayList<GridView>();

	public EmotionManager(Activity activity, ViewPager facesViewPager, View facesIndexPanel, Handler handler)
	{
		mActivity = activity;
		mViewPager = facesViewPager;
		mIndexPanel = facesIndexPanel;
		mHandler = handler;
		
		// EmoticonTextLoader, built right after this, reads the face map.
		InputStream in = activity.getResources().openRawResource(
				ResourceIdHelper.getResourceId(activity, "raw", "im_faces"));
		
		try {
			// A parse error still closes the stream, then leaves the constructor by the exception.
			EmoticonLoader.parseFaceXml(in);
		}
		
		finally {
			try {
				in.close();
			}
			catch (IOException e) {
			}
		}
		
		// The archive may arrive after the pages are drawn. show() and the tap handler pick the
		// pictures up then.
		EmoticonLoader.downloadExpressions(activity);
		
		buildPages();
	}

	private void buildPages()
	{
		// Faces keep the map's iteration order. 50 faces make 3 pages of 21, 21 and 8.
		List<String> faces = new ArrayList<String>(EmoticonLoader.getFaceIndexToTextMap().values());
		
		for (int start = 0; start < faces.size(); start += FACES_PER_PAGE) {
			// A view of faces, not a copy. faces is not changed afterwards.
			final List<String> pageFaces = faces.subList(start, Math.min(start + FACES_PER_PAGE, faces.size()));
			
			GridView grid = new GridView(mActivity);
			grid.setNumColumns(COLUMNS);
			grid.setGravity(Gravity.CENTER);
			grid.setAdapter(new FacesAdapter(pageFaces));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The input takes a face only with its picture in the cache, where a cell drawn
					// before the archive arrived has not put it.
					loadFace(pageFaces.get(position));
					// The face text goes to the handler as the message object.
					mHandler.obtainMessage(BaseChatView.MSG_SEND_CLASSICAL_EMOTION, pageFaces.get(position)).sendToTarget();
				}
			});
			
			mPages.add(grid);
		}
		
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount()
			{
				return mPages.size();
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// instantiateItem returns the page itself, so the page is its own key.
				return view == object;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// Pages stay in mPages for the manager's lifetime. destroyItem only detaches a
				// page, so the same grid is added back later.
				container.addView(mPages.get(position));
				return mPages.get(position);
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position)
			{
				selectDot(position);
			}
		});
		
		// one dot per page in the index panel
		ViewGroup dots = (ViewGroup) mIndexPanel;
		// 8 dp dots with 4 dp on each side.
		int size = DensityUtils.dpToPx(mActivity, 8);
		
		for (int i = 0; i < mPages.size(); i++) {
			ImageView dot = new ImageView(mActivity);
			dot.setImageResource(ResourceIdHelper.getResourceId(mActivity, "drawable", "im_face_page_dot"));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			dots.addView(dot, params);
		}
		
		// With no faces there are no dots, and nothing is selected.
		selectDot(0);
	}

	private void selectDot(int page)
	{
		ViewGroup dots = (ViewGroup) mIndexPanel;
		
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Only the current page's dot is selected.
			dots.getChildAt(i).setSelected(i == page);
		}
	}

	public void show()
	{
		// The pictures may have arrived since the pages were last drawn.
		for (GridView grid : mPages) {
			((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		}
		
		mViewPager.setVisibility(View.VISIBLE);
		mIndexPanel.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		mViewPager.setVisibility(View.GONE);
		mIndexPanel.setVisibility(View.GONE);
	}

	/**
	 * The face's picture, read from the emoticon folder once and kept in EmoticonLoader.bitmapCache,
	 * where the chat view also finds it; as there, the first one read sets the emoticon size.
	 */
	private static Bitmap loadFace(String face)
	{
		String fileName = (String) EmoticonLoader.getFaceTextToFileMap().get(face);
		Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(fileName);
		
		if (bitmap == null) {
			// Null while the picture isn't downloaded. Nothing is cached then, so a later call
			// tries again.
			bitmap = EmoticonLoader.loadCachedGif(fileName);
			
			if (bitmap != null) {
				EmoticonLoader.bitmapCache.put(fileName, bitmap);
				
				// A height of 0 means no size has been set yet.
				if (EmoticonLoader.emoticonHeight == 0) {
					EmoticonLoader.emoticonHeight = bitmap.getHeight();
					EmoticonLoader.emoticonWidth = bitmap.getWidth();
				}
			}
		}
		
		return bitmap;
	}

	/**
	 * The faces of one page.
	 */
	private final class FacesAdapter extends BaseAdapter
	{
		private final List<String> mFaces;

		FacesAdapter(List<String> faces)
		{
			mFaces = faces;
		}

		@Override
		public int getCount()
		{
			return mFaces.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mFaces.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled cells are reused, and only their picture changes.
			ImageView cell = (ImageView) convertView;
			
			if (cell == null) {
				cell = new ImageView(mActivity);
				cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// 32 dp tall. GridView children need AbsListView params.
				cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						DensityUtils.dpToPx(mActivity, 32)));
			}
			
			// A null picture leaves the cell empty until the download arrives.
			cell.setImageBitmap(loadFace(mFaces.get(position)));
			
			return cell;
		}
	}
}
