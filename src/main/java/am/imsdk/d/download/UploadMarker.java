/*
 * Empty interface; implementing it adds no methods or behavior.
 */
package am.imsdk.d.download;

public interface UploadMarker {
	
}
