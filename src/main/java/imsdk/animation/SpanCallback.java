/*
 * Declares a callback interface with one no-argument completion method.
 */
package imsdk.animation;

public interface SpanCallback
{
	public void onComplete( );
}
