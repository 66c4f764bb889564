/*
 * Creates the renderers for playback from one event Handler and separate listeners or outputs for
 * video, audio, text and metadata. Implementations decide how many renderers the array holds and
 * which of these each renderer receives.
 */
package media.player;

import android.os.Handler;

import text.TextOutput;
import audio.AudioRendererListener;
import video.VideoRendererListener;
import metadata.MetadataOutput;

public interface RendererFactory {

    Renderer[] createRenderers(Handler eventHandler, VideoRendererListener videoRendererListener,
                               AudioRendererListener audioRendererListener, TextOutput textRendererOutput,
                               MetadataOutput metadataRendererOutput);

}
