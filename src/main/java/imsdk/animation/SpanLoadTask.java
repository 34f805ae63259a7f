/*
 * Builds animated emoticon spans for one text on a background thread and hands them to the UI
 * through a Handler. For each range it decodes the gif frames into a TextAnimationDrawable bound
 * to the view, falling back to a single still frame when decoding fails. It sets each drawable as
 * an ImageSpan on a fresh SpannableString. Work stops once the view's text no longer matches the
 * text the task was started for, so a view given new text is left alone. Finished animations are
 * registered in the owner's animationsByView before being shown, so EmoticonTextLoader's stop
 * calls can reach them.
 */
package imsdk.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import imsdk.image.EmoticonLoader;
import imsdk.image.ImageFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class SpanLoadTask implements Runnable
{
	private final String text;
	private final List spanRanges;
	private final TextView view;
	private final Handler handler;
	private final int selectionStart;
	
	SpanLoadTask( EmoticonTextLoader owner, String text, List spanRanges, TextView view, Handler handler, int selectionStart )
	{
		this.owner = owner;
		this.text = text;
		this.spanRanges = spanRanges;
		this.view = view;
		this.handler = handler;
		this.selectionStart = selectionStart;
	}

	public final void run()
	{
		final SpannableString spannable = new SpannableString( this.text );

		final List animations = new ArrayList();
		for ( int i = 0; i < this.spanRanges.size(); i++ )
		{
			InputStream is = null;
			TextAnimationDrawable animation = new TextAnimationDrawable( this.view );
			// 加载动态图片资源
			GifDecoder gDecoder = new GifDecoder();

			try
			{
				is = new FileInputStream( new File( ImageFileManager.getGifDir(), ( (EmoticonTextLoader.SpanRange) this.spanRanges.get( i ) ).fileName ) );
			}
			catch ( FileNotFoundException e )
			{
				e.printStackTrace();
			}
			int decodeResult = gDecoder.read( is );

			String fileName = ( (EmoticonTextLoader.SpanRange) this.spanRanges.get( i ) ).fileName;
			// A cached bitmap, when present, serves as frame 0 instead of the decoded one;
			// otherwise the decoded first frame is cached for static display.
			Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get( fileName );

			if ( decodeResult == GifDecoder.STATUS_OK ) // 是gif图片
			{
				BitmapDrawable drawable;

				if ( bitmap != null )
				{
					drawable = new BitmapDrawable( bitmap );
				}
				else
				// 缓存中不存在该图片
				{
					bitmap = gDecoder.getFrame( 0 );
					drawable = new BitmapDrawable( bitmap );
					EmoticonLoader.bitmapCache.put( fileName, bitmap );
				}

				
				// Frame 0 uses the gif's own delay; frames 1 onward come from advance() with the
				// delay of frame j.
				animation.addFrame( drawable, gDecoder.getDelay( 0 ) );

				for ( int j = 1; j < gDecoder.getFrameCount(); j++ )
				{
					drawable = new BitmapDrawable( gDecoder.advance() );
					animation.addFrame( drawable, gDecoder.getDelay( j ) );
				}
			}
			else
			// 不是gif图片
			{
				Bitmap loadedBitmap;
				try
				{
					BitmapDrawable drawable;
					if ( bitmap != null )
					{
						drawable = new BitmapDrawable( bitmap );
					}
					else
					{
						loadedBitmap = EmoticonLoader.loadCachedGif( fileName );
						drawable = new BitmapDrawable( loadedBitmap );
						EmoticonLoader.bitmapCache.put( fileName, loadedBitmap );
					}
					
					// A still image becomes one frame held for 1000 ms, repeated because the
					// drawable is not one-shot.
					animation.addFrame( drawable, 1000 );
				}
				catch ( Exception e )
				{
				}
			}

			// Uses the shared size set by EmoticonTextLoader.applySpans, which runs on the calling
			// thread before this task is started.
			animation.setBounds( 0, 0, EmoticonLoader.emoticonWidth, EmoticonLoader.emoticonHeight );
			animation.setOneShot( false );

			ImageSpan imageSpan = new ImageSpan( animation, ImageSpan.ALIGN_BOTTOM );

			spannable.setSpan( imageSpan, ( (EmoticonTextLoader.SpanRange) this.spanRanges.get( i ) ).start, ( (EmoticonTextLoader.SpanRange) this.spanRanges.get( i ) ).end + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

			animations.add( animation );

			// Checked after each range: if the view now shows other text, the task returns without
			// registering or showing anything.
			if ( !this.view.getText().toString().equals( this.text ) )
			{
				return;
			}
		}

		// Registered under the same lock the owner uses, so clearAll and cancelAll can stop these
		// drawables even before they start.
		synchronized( this.owner.animationsByView )
		{
			this.owner.animationsByView.put( this.view, animations );
		}

		this.handler.postDelayed( new Runnable()
		{
			public final void run()
			{
				// The text is checked again because the view may change during the 50 ms delay;
				// after that the spannable replaces the static spans, the cursor is restored and
				// every animation is started.
				if ( !view.getText().toString().equals( text ) )
				{
					return;
				}

				view.setText( spannable );
				if ( view instanceof EditText )
				{
					EditText editText = (EditText) view;
					editText.setSelection( selectionStart );
				}
				for ( int i = 0; i < animations.size(); i++ )
				{
					( (TextAnimationDrawable) animations.get( i ) ).start();
				}
			}
		}, 50L );
	}

	/**
	 * Loader whose animationsByView map receives the drawables built by this task.
	 */
	private EmoticonTextLoader owner;
}
