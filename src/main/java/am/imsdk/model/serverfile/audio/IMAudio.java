package am.imsdk.model.serverfile.audio;

import am.imsdk.model.serverfile.IMServerFile;

/**
 * A voice clip; its file holds the raw audio bytes.
 */
public final class IMAudio extends IMServerFile
{
}
