/*
 * Replaces brace-delimited emoticon codes in a TextView's text with image spans and, when there
 * are few enough, with animated ones. Each entry point scans the text for {...} substrings that
 * are keys of the emoticon map from EmoticonLoader and records their ranges. applySpans then
 * attaches static first-frame bitmaps at once, after which setEmoticonText may start a
 * SpanLoadTask thread that builds animated spans and registers them in animationsByView. That map
 * is guarded by synchronizing on itself, and it is how later calls for the same view, clearAll and
 * cancelAll find and stop running animations. Decoded bitmaps and the common emoticon size live in
 * static fields of EmoticonLoader shared by all instances.
 */
package imsdk.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import am.imsdk.action.BaseAction.ProgressListener;
import imsdk.image.EmoticonLoader;
import imsdk.image.ImageFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 显示emoticon，产生动画效果
 */
public class EmoticonTextLoader
{
	/**
	 * Read by later setEmoticonText calls; a text whose emoticon count exceeds it still gets
	 * static images, and only the animation thread is skipped.
	 */
	public final void setThreshold( int threshold )
	{
		this.threshold = threshold;
	}

	// 当字符串中包含的emoticon数目超过这个阈值时，不会开始加载显示动画
	private int threshold = 9;
	
	/**
	 * 构造函数
	 * 
	 * @param threshold 表情个数阀值
	 */
	public EmoticonTextLoader( int threshold )
	{
		// Keys are whole codes including both braces; values are gif file names resolved against
		// ImageFileManager.getGifDir().
		this.emoticonMap = EmoticonLoader.getFaceTextToFileMap();
		this.imageCache = null;
		// Insertion-ordered map from each TextView to the list of TextAnimationDrawable objects
		// running on it.
		this.animationsByView = new LinkedHashMap();
		this.threshold = threshold;
	}

	public EmoticonTextLoader()
	{
	}

	// 用于记录每一个TextView上存在哪些动画切换
	Map animationsByView;

	// 正在取消所有动画时为true，此时不加载动画
	private boolean busy;
	// mode为1或2时不加载动画
	private int mode;

	/**
	 * Callers pass a list scroll state here; while it equals SCROLL_STATE_TOUCH_SCROLL or
	 * SCROLL_STATE_FLING, setEmoticonText shows only static images.
	 */
	public final void setMode( int mode )
	{
		this.mode = mode;
	}

	// emoticon映射表
	private HashMap emoticonMap;

	// 图片缓冲
	private ProgressListener imageCache;

	/**
	 * Position of one matched code: start is the index of '{', end is the index of the closing '}'
	 * (inclusive), and fileName is the mapped gif file.
	 */
	final class SpanRange
	{
		public SpanRange( int start, int end, String fileName )
		{
			this.start = start;
			this.end = end;
			this.fileName = fileName;
		}

		int start;
		int end;
		String fileName;
	}

	/**
	 * 解析字符串中的表情格式字符串
	 * 
	 * @param view 要加载表情的TextView控件
	 * @param text 文本字符串
	 * @param handler handler对象
	 */
	public final void setEmoticonText( final TextView view, final String text, Handler handler )
	{
		// Stops and forgets animations left on this view by an earlier call, so a reused view does
		// not keep animating old drawables.
		synchronized( this.animationsByView )
		{
			List animations = (List) this.animationsByView.get( view );
			if ( animations != null )
			{

				for ( Iterator i = animations.iterator(); i.hasNext(); )
				{
					TextAnimationDrawable animation = (TextAnimationDrawable) i.next();
					animation.stop();
				}

				// 删除该TextView所对应的动画记录
				this.animationsByView.remove( view );
			}
		}

		// Read before the text is cleared, because setText resets the cursor; it is restored on
		// EditText views once the new text is shown.
		final int selectionStart = view.getSelectionStart();

		// 删除所有旧文本
		view.setText( "" );

		// 检查是否没有{}格式字符
		if ( text.indexOf( '{' ) < 0 || text.indexOf( '}' ) < 0 )
		{
			view.setText( text );
			return;
		}

		// 检查在表情映射表中，是否存在该表情
		List spanRanges = new ArrayList();
		int i = 0;
		while ( i < text.length() )
		{
			// Example with key {ab}: in "x{y{ab}", the '{' at 1 pairs with the '}' at 6, but
			// "{y{ab}" is not a key, so i moves on by one; the '{' at 3 then yields "{ab}" and the
			// range 3..6.
			i = text.indexOf( '{', i );
			if ( i == -1 )
			{
				break;
			}

			int j = text.indexOf( '}', i + 1 );
			if ( j == -1 )
			{
				break;
			}

			String key = text.substring( i, j + 1 );
			if ( this.emoticonMap.containsKey( key ) )
			{
				spanRanges.add( new SpanRange( i, j, (String) this.emoticonMap.get( key ) ) );
				// Resumes the search at the matched '}', so recorded codes never overlap.
				i = j;
			}
			else
			{
				i++;
			}

		}

		if ( spanRanges.size() == 0 )
		{
			// With no known code, the plain text is set through the view's message queue, so the
			// view stays empty until that runnable runs.
			view.post( new Runnable()
			{
				public final void run()
				{
					view.setText( text );
					if ( view instanceof EditText )
					{
						EditText editText = (EditText) view;
						editText.setSelection( selectionStart );
					}
				}
			} );

			return;
		}

		int size = spanRanges.size();
		// Static images are attached for every code; the threshold, mode and busy flag only gate
		// the animated pass.
		applySpans( view, text, spanRanges );
		if ( size <= this.threshold )
		{

			if ( this.mode != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					&& this.mode != AbsListView.OnScrollListener.SCROLL_STATE_FLING
					&& !this.busy )
			{
				// The posted code of this task changes the view, so handler must run on the view's
				// UI thread.
				new Thread( new SpanLoadTask( this, text, spanRanges, view, handler, selectionStart ) ).start();
			}

		}
	}

	/*
	 * 解析字符串中的表情格式字符串
	 */
	public final void setTextWithEmoticons( TextView textView, String text )
	{
		// 检查是否没有{}格式字符
		if ( text.indexOf( '{' ) < 0 || text.indexOf( '}' ) < 0 )
		{
			textView.setText( text );
			return;
		}

		// 检查在表情映射表中，是否存在该表情
		List spanRanges = new ArrayList();
		int i = 0;
		while ( i < text.length() )
		{
			i = text.indexOf( '{', i );
			if ( i == -1 )
			{
				break;
			}

			int j = text.indexOf( '}', i + 1 );
			if ( j == -1 )
			{
				break;
			}

			String key = text.substring( i, j + 1 );
			if ( this.emoticonMap.containsKey( key ) )
			{
				spanRanges.add( new SpanRange( i, j, (String) this.emoticonMap.get( key ) ) );
				i = j;
			}
			else
			{
				i++;
			}
		}

		if ( spanRanges.size() == 0 )
		{
			textView.setText( text );
			return;
		}

		// Unlike setEmoticonText, this only shows static images: it stops no old animations,
		// captures no selection beforehand and starts no animation thread.
		applySpans( textView, text, spanRanges );
	}

	/*
	 * 设置每一个emoticon静态图片
	 */
	private static void applySpans( TextView textView, String text, List spanRanges )
	{
		// The text is set twice before any span exists, first plain and then as the spannable,
		// with the cursor read in between and restored on EditText views.
		textView.setText( text );

		SpannableString spannable = new SpannableString( text );
		int size = spanRanges.size();
		int selectionStart = textView.getSelectionStart();
		textView.setText( spannable );
		if ( textView instanceof EditText )
		{
			EditText editText = (EditText) textView;
			editText.setSelection( selectionStart );
		}
		for ( int i = 0; i < size; i++ )
		{
			/*
			 * 顺便把静态图片先缓存下来
			 */
			String fileName = ( (SpanRange) spanRanges.get( i ) ).fileName;
			// Lookup order for each code is the shared bitmap cache, then the first frame decoded
			// from the gif file, then EmoticonLoader.loadCachedGif; a bitmap loaded either way is
			// stored in the cache.
			Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get( fileName );

			if ( bitmap == null ) // 在内存缓存中不存在该图片，则从sdcard上加载
			{
				InputStream is = null;

				// Load a gif image
				try
				{
					is = new FileInputStream( new File( ImageFileManager.getGifDir(), fileName ) );
				}
				catch ( FileNotFoundException e )
				{
					e.printStackTrace();
				}
				GifDecoder gDecoder = new GifDecoder();
				gDecoder.setFirstFrameOnly( true );
				int decodingResult = gDecoder.read( is );

				if ( decodingResult == GifDecoder.STATUS_OK )
				{
					// rendering gif image
					bitmap = gDecoder.getFrame();

					// The first bitmap decoded fixes the size that bounds every emoticon drawable,
					// here and in SpanLoadTask.
					if ( EmoticonLoader.emoticonHeight == 0 )
					{
						EmoticonLoader.emoticonHeight = bitmap.getHeight();
						EmoticonLoader.emoticonWidth = bitmap.getWidth();
					}

					EmoticonLoader.bitmapCache.put( fileName, bitmap );
				}
				else
				{
					try
					{
						bitmap = EmoticonLoader.loadCachedGif( fileName );

						if ( EmoticonLoader.emoticonHeight == 0 )
						{
							EmoticonLoader.emoticonHeight = bitmap.getHeight();
							EmoticonLoader.emoticonWidth = bitmap.getWidth();
						}

						EmoticonLoader.bitmapCache.put( fileName, bitmap );
					}
					catch ( Exception e )
					{

					}
				}
			}

			BitmapDrawable drawable = new BitmapDrawable( bitmap );
			drawable.setBounds( 0, 0, EmoticonLoader.emoticonWidth, EmoticonLoader.emoticonHeight );
			ImageSpan imageSpan = new ImageSpan( drawable, ImageSpan.ALIGN_BOTTOM );

			// end + 1 because SpanRange.end is the index of '}' while setSpan takes an exclusive
			// end; for range 3..6 the span covers 3 up to 7.
			spannable.setSpan( imageSpan, ( (SpanRange) spanRanges.get( i ) ).start,
					( (SpanRange) spanRanges.get( i ) ).end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		}
		// Given to the view again so the spans attached above are shown.
		textView.setText( spannable );
	}

	/**
	 * 清除所有动画
	 */
	public final void clearAll()
	{
		// Besides stopping every animation and emptying the map, this also empties the static
		// bitmap cache shared by all loaders, so later spans reload their images from files.
		synchronized( this.animationsByView )
		{
			Set views = this.animationsByView.keySet();
			for ( Iterator i = views.iterator(); i.hasNext(); )
			{
				TextView view = (TextView) i.next();
				List animations = (List) this.animationsByView.get( view );
				if ( animations != null )
				{
					for ( Iterator j = animations.iterator(); j.hasNext(); )
					{
						TextAnimationDrawable animation = (TextAnimationDrawable) j.next();
						animation.stop();
					}
				}
			}

			this.animationsByView.clear();
			EmoticonLoader.bitmapCache.clear();
		}
	}

	/**
	 * 设置加载图片任务
	 * 
	 * @param cache
	 */
	private void setImageCache( ProgressListener cache )
	{
		this.imageCache = cache;
	}

	/**
	 * 停止并删除所有TextView所对应的动画记录
	 */
	public final void cancelAll()
	{
		synchronized( this.animationsByView )
		{
			// Unlike clearAll, this keeps the bitmap cache. busy is true only while this block
			// stops animations, and setEmoticonText reads it to skip starting animation threads.
			int size = this.animationsByView.size();
			if ( size <= 0 )
			{
				return;
			}

			this.busy = true;

			Set views = this.animationsByView.keySet();
			for ( Iterator i = views.iterator(); i.hasNext(); )
			{
				TextView view = (TextView) i.next();
				List animations = (List) this.animationsByView.get( view );
				if ( animations != null )
				{
					for ( Iterator j = animations.iterator(); j.hasNext(); )
					{
						TextAnimationDrawable animation = (TextAnimationDrawable) j.next();
						animation.stop();
					}
				}
			}

			this.animationsByView.clear();

			this.busy = false;
		}
	}

	/**
	 * Returns true when every char is '0' to '9'; an empty string also yields true because the
	 * loop body never runs.
	 */
	private static boolean isDigits( String key )
	{
		int i = key.length();
		while ( --i >= 0 )
		{
			char c = key.charAt( i );
			if ( c < '0' || c > '9' )
			{
				return false;
			}
		}
		return true;
	}
}
