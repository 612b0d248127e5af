/*
 * Plays one video URI on a TextureView through a MediaPlayer that is rebuilt on every prepare.
 * play records the source and flags, but the player is only created once the surface texture
 * exists, either at once or from onSurfaceTextureAvailable. Destroying the surface releases the
 * player, and a later surface prepares it again. Player callbacks update the shared completed flag
 * and video size, which drive the aspect-fit transform and the two listeners. Playback calls
 * swallow IllegalStateException, so a player in the wrong state leaves the view unchanged instead
 * of throwing.
 */
package xyz.norrerix.storytellerv;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import org.json.JSONObject;

/** Single video surface that can loop a clip or let it finish and be replayed. */
public final class FramedVideoView extends TextureView
    implements TextureView.SurfaceTextureListener {
  public interface VideoSizeListener { void videoSizeChanged(int width, int height); }

  public interface PlaybackListener { void playbackChanged(boolean playing, boolean completed); }

  private MediaPlayer player;
  private PlaybackListener playbackListener;
  private VideoSizeListener videoSizeListener;
  private Uri source;
  private boolean muted;
  private boolean authoredLoop;
  /**
   * Set only by the completion callback and cleared by prepare, stopVideo, replay and a restarting
   * toggle; it makes a tap replay the clip and makes toggle rewind before starting.
   */
  private boolean completed;
  private int videoWidth;
  private int videoHeight;

  public FramedVideoView(Context context) {
    super(context);
    setSurfaceTextureListener(this);
    setOpaque(false);
    setContentDescription("Story video. Tap after it finishes to replay it.");
    // Taps while playing or paused do nothing here; only a finished clip restarts.
    setOnClickListener(value -> { if (completed) replay(); });
  }

  public void setPlaybackListener(PlaybackListener listener) {
    playbackListener = listener;
  }

  public void setVideoSizeListener(VideoSizeListener listener) {
    videoSizeListener = listener;
  }

  public void configure(JSONObject crt, String shape) { }

  public void play(Uri videoUri, boolean shouldMute, boolean shouldAuthorLoop) {
    source = videoUri;
    muted = shouldMute;
    authoredLoop = shouldAuthorLoop;
    // Without a surface this only stores the request, and onSurfaceTextureAvailable prepares
    // later.
    if (isAvailable()) prepare();
  }

  public void setMuted(boolean value) {
    muted = value;
    if (player != null) {
      player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
    }
  }

  public void pauseVideo() {
    if (player != null && player.isPlaying()) {
      player.pause();
      notifyPlayback();
    }
  }

  public void stopVideo() {
    if (player == null) return;
    try {
      player.pause();
      player.seekTo(0);
      completed = false;
      notifyPlayback();
    } catch (IllegalStateException ignored) { }
  }

  public void toggle() {
    // prepare returns without building a player when there is no source or surface, so a toggle
    // then does nothing.
    if (player == null) {
      prepare();
      return;
    }
    try {
      if (player.isPlaying()) {
        pauseVideo();
      } else {
        if (completed) {
          completed = false;
          player.seekTo(0);
        }
        player.start();
        notifyPlayback();
      }
    } catch (IllegalStateException ignored) { }
  }

  public void replay() {
    if (player == null) {
      prepare();
      return;
    }
    try {
      completed = false;
      player.seekTo(0);
      player.start();
      notifyPlayback();
    } catch (IllegalStateException ignored) { }
  }

  public boolean isPlaying() {
    try {
      return player != null && player.isPlaying();
    } catch (IllegalStateException ignored) {
      return false;
    }
  }

  public boolean isCompleted() {
    return completed;
  }

  public long currentPosition() {
    try {
      return player == null ? 0L : player.getCurrentPosition();
    } catch (IllegalStateException ignored) {
      return 0L;
    }
  }

  public long duration() {
    try {
      return player == null ? 0L : player.getDuration();
    } catch (IllegalStateException ignored) {
      return 0L;
    }
  }

  public void onResume() {
    updateVideoTransform();
  }

  public void onPause() {
    pauseVideo();
  }

  public void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void prepare() {
    SurfaceTexture surfaceTexture = getSurfaceTexture();
    if (source == null || surfaceTexture == null) return;
    release();
    completed = false;
    // Zero sizes make updateVideoTransform and notifyVideoSize skip until the new clip reports its
    // dimensions.
    videoWidth = 0;
    videoHeight = 0;
    MediaPlayer nextPlayer = new MediaPlayer();
    player = nextPlayer;
    try {
      nextPlayer.setDataSource(getContext(), source);
      Surface surface = new Surface(surfaceTexture);
      nextPlayer.setSurface(surface);
      surface.release();
      // With looping on, MediaPlayer restarts at the end without calling the completion listener,
      // so completed stays false and tap-to-replay never applies.
      nextPlayer.setLooping(authoredLoop);
      nextPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
      nextPlayer.setOnVideoSizeChangedListener((ignored, width, height) -> {
        videoWidth = width;
        videoHeight = height;
        updateVideoTransform();
        notifyVideoSize();
      });
      nextPlayer.setOnPreparedListener(ready -> {
        videoWidth = ready.getVideoWidth();
        videoHeight = ready.getVideoHeight();
        updateVideoTransform();
        notifyVideoSize();
        // Playback starts automatically once asynchronous preparation finishes.
        ready.start();
        notifyPlayback();
      });
      nextPlayer.setOnCompletionListener(ignored -> {
        completed = true;
        notifyPlayback();
      });
      nextPlayer.setOnErrorListener((ignored, what, extra) -> {
        notifyPlayback();
        // Returning true marks the error handled, so MediaPlayer does not follow it with a
        // completion callback; listeners just see the not-playing state.
        return true;
      });
      nextPlayer.prepareAsync();
    } catch (Exception ignored) {
      nextPlayer.release();
      // Clears the field only if it still refers to the player that failed.
      if (player == nextPlayer) player = null;
      notifyPlayback();
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    updateVideoTransform();
  }

  private void updateVideoTransform() {
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    // Skips until the view is laid out and the video size is known.
    if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
    float viewAspect = viewWidth / (float) viewHeight;
    float videoAspect = videoWidth / (float) videoHeight;
    float scaleX = 1f;
    float scaleY = 1f;
    // Fit the video inside the view at its own aspect ratio, centred, by shrinking
    // the dimension that would otherwise be stretched.
    if (videoAspect > viewAspect) {
      // TextureView stretches the frame to fill the view, so the excess axis is scaled down: a
      // 1920x1080 video in a 1080x1920 view gives aspects 1.778 and 0.5625, so scaleY is 0.5625 /
      // 1.778 ≈ 0.316, a band about 607 pixels high.
      scaleY = viewAspect / videoAspect;
    } else {
      scaleX = videoAspect / viewAspect;
    }
    Matrix transform = new Matrix();
    transform.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
    setTransform(transform);
  }

  private void notifyPlayback() {
    if (playbackListener != null) playbackListener.playbackChanged(isPlaying(), completed);
  }

  private void notifyVideoSize() {
    if (videoSizeListener != null && videoWidth > 0 && videoHeight > 0) {
      videoSizeListener.videoSizeChanged(videoWidth, videoHeight);
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    if (source != null) prepare();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    updateVideoTransform();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    // Returning true lets the view release the texture; the player goes with it, and the next
    // available surface prepares a new one if a source is set.
    release();
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
}
