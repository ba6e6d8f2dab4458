package com.syvolio.Pretty_Little_Monsters;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yoyogames.runner.RunnerJNILib;

import java.nio.ByteBuffer;

public class VideoPlayback implements OnBufferingUpdateListener,
		OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener,
		SurfaceTextureListener, OnErrorListener, OnInfoListener,
		OnSeekCompleteListener
{

	private final static int EVENT_OTHER_SOCIAL = 70;
	private static Context mContext;
	private static Resources mResources;
	private static AssetManager mAssetManager;

	private static MediaPlayer mMediaPlayer;
	private static boolean mInitialised;
	private static TextureView mTextureView;
	/**
	 * Per-instance while the player and view are static, so several instances share one player but
	 * each keeps its own status.
	 */
	private int VideoPlayback_Status = -2; // -1 is failed, -2 is not active, 0 is active

	/**
	 * Returned as double to suit the runner's numeric interface; values are -2, -1 or 0.
	 */
	public double VideoPlayback_GetStatus()
	{
		return VideoPlayback_Status;
	}

	public void VideoPlayback_SetVolume(double dbVolume)
	{
		if (!mInitialised)
			return;

		mMediaPlayer.setVolume((float) dbVolume, (float) dbVolume);
	}

	/**
	 * Status is reset before release so pollers stop treating the video as active; mTextureView
	 * stays attached to the layout until the next VideoPlayback_PlayVideo removes it.
	 */
	public void VideoPlayback_Close()
	{
		if (!mInitialised)
			return;

		VideoPlayback_Status = -2;

		mContext = null;
		mInitialised = false;
		mMediaPlayer.stop();
		mMediaPlayer.release();

	}

	/**
	 * The player has no surface until this fires, so frames decoded earlier are not drawn into the
	 * view.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		Log.i("yoyo", "VideoPlayback SurfaceTextureAvailable with width " + width + " height " + height);
		Surface yoyosurface = new Surface(surface);
		mMediaPlayer.setSurface(yoyosurface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
		Log.i("yoyo", "VideoPlayback onSurfaceTextureSizeChanged with width " + width + " height " + height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// Returning true tells the TextureView to release the SurfaceTexture itself; the player is
		// released here too unless VideoPlayback_Close has released it already.
		if (mInitialised)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mInitialised = false;
		Log.i("yoyo", "VideoPlayback onSurfaceTextureDestroyed");
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}

	public void VideoPlayback_PlayVideo(final String vidname)
	{
		final VideoPlayback vidplayer = this;

		// All setup runs on the UI thread because the TextureView must be created and attached
		// there, so VideoPlayback_Status stays -2 until the runnable has run, and a caller polling
		// straight after this call sees "not active".
		RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Drop the previous video's view and player, whether it was closed, failed or
					// is still playing.
					if (mTextureView != null && mTextureView.getParent() != null)
						((ViewGroup) mTextureView.getParent()).removeView(mTextureView);
					if (mMediaPlayer != null)
						mMediaPlayer.release();

					mContext = RunnerJNILib.ms_context; // Get context from runner!
					mResources = mContext.getResources();
					mAssetManager = mResources.getAssets();
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.setOnCompletionListener(vidplayer);
					mMediaPlayer.setOnInfoListener(vidplayer);
					mMediaPlayer.setOnErrorListener(vidplayer);
					mMediaPlayer.setOnPreparedListener(vidplayer);
					mMediaPlayer.setOnBufferingUpdateListener(vidplayer);
					mMediaPlayer.setOnSeekCompleteListener(vidplayer);
					mMediaPlayer.setOnVideoSizeChangedListener(vidplayer);


					mTextureView = new TextureView(mContext);
					mTextureView.setSurfaceTextureListener(vidplayer);

					// Add the 1x1 TextureView as the first child of the game view's parent
					Activity activity = (Activity) mContext;
					// The 1x1 view is never visible; it exists only so MediaPlayer has a surface
					// to render into, and frames are read back through getBitmap in
					// VideoPlayback_WriteToBuffer.
					ViewGroup parent = (ViewGroup)activity.findViewById(R.id.demogl).getParent();
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
					parent.addView(mTextureView, 0, lp);

					if (mTextureView != null)
					{
						mInitialised = true;
					}
					else
					{
						Log.i("yoyo", "VideoPlayback, failed to create textureview");
					}


					// The asset descriptor may point into a larger packed file, so the start
					// offset and length must both be passed; afd is closed after setDataSource,
					// even when it throws, because the player has taken what it needs by then.
					mMediaPlayer.reset();
					AssetFileDescriptor afd = mAssetManager.openFd(vidname);
					try
					{
						mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					}
					finally
					{
						afd.close();
					}
					mMediaPlayer.prepareAsync();
					VideoPlayback_Status = 0;
				}
				catch (Exception e)
				{
					// Not in the assets, treat the name as a URL instead
					try
					{
						Log.i("yoyo", "Unable to find media:" + vidname + " in bundle, trying to play from URL");
						mMediaPlayer.setDataSource(vidname);
						mMediaPlayer.prepareAsync();
						VideoPlayback_Status = 0;
					}
					catch (Exception e2)
					{
						VideoPlayback_Status = -1;
						Log.i("yoyo", "Exception thrown initing video player:" + e2);
					}
				}
			}
		});
	}

	public double VideoPlayback_VideoWidth()
	{

		int retval = 0;
		if (!mInitialised)
		{
			return 0.0;
		}
		try
		{
			retval = mMediaPlayer.getVideoWidth();
		}
		catch (Exception e)
		{
			Log.i("yoyo", "Exception thrown attempting to get video width:" + e);
			return 0.0;
		}
		return retval;
	}

	public double VideoPlayback_VideoHeight()
	{
		int retval = 0;
		if (!mInitialised)
		{
			return 0.0;
		}
		try
		{
			retval = mMediaPlayer.getVideoHeight();
		}
		catch (Exception e)
		{
			Log.i("yoyo", "Exception thrown attempting to get video height:" + e);
			return 0.0;
		}
		return retval;
	}


	/**
	 * Returns 1.0 when a frame was copied, 0.0 on any failure, so the caller can skip that frame.
	 */
	public double VideoPlayback_WriteToBuffer(ByteBuffer buffer)
	{
		try
		{

			if(mTextureView != null)
			{
				// Reading at the video's own size means the buffer must hold at least width *
				// height * 4 bytes for an ARGB_8888 bitmap, e.g. 640x360 needs 921600 bytes; a
				// smaller buffer throws and the method returns 0.0.
				Bitmap b = mTextureView.getBitmap(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());

				if (b != null)
				{
					b.copyPixelsToBuffer(buffer);
					return 1.0;
				}
				else
				{
					Log.i("yoyo", "Null bitmap generated");
				}
			}
			else
			{
				Log.i("yoyo", "Surface View null when attempting to draw");
			}
		}
		catch (Exception e)
		{
			Log.i("yoyo", "Exception thrown trying to write to surface:" + e);

		}
		return 0.0;
	}


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.i("yoyo", "VideoPlayback: onCompletion called");
        // Completion counts as "not active", so a poller cannot tell a finished video from one
        // never started; an error is consumed in onError and does not reach here.
        VideoPlayback_Status = -2;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
    	Log.i("yoyo", "VideoPlayback: onInfo: " + getInfo(what) + " Extra: " + extra);
    	// Returning false lets other handling of the info event still run.
    	return false;  /* Never consume the event */
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
    	VideoPlayback_Status = -1;

		Log.e("yoyo", "VideoPlayback: onError: " + getInfo(what) + " Extra: " + extra);
		// Returning true consumes the event, so MediaPlayer does not also call onCompletion and
		// the status stays -1 until the next VideoPlayback_PlayVideo or VideoPlayback_Close.
		return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer)
    {
        mMediaPlayer.start();   // we're good to go...
        // prepareAsync is used, so playback starts here rather than in VideoPlayback_PlayVideo.
        VideoPlayback_Status = 0;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Log.d("yoyo", "VideoPlayback: onSeekComplete");
        // Any seek leaves the video paused until something resumes it.
        mMediaPlayer.pause();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        Log.d("yoyo", "VideoPlayback: onVideoSizeChanged: "+width+","+height);
    }


	/**
	 * Turns info codes into names for logging only; unknown codes keep their number.
	 */
	private String getInfo(int code)
	{
		String ret = "";

		switch(code)
		{
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				ret = "MEDIA_INFO_BAD_INTERLEAVING";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				ret = "MEDIA_INFO_BUFFERING_END";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				ret = "MEDIA_INFO_BUFFERING_START";
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				ret = "MEDIA_INFO_METADATA_UPDATE";
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				ret = "MEDIA_INFO_NOT_SEEKABLE";
				break;
			case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
				ret = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
				break;
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				ret = "MEDIA_INFO_UNKNOWN";
				break;
			case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
				ret = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				ret = "MEDIA_INFO_VIDEO_RENDERING_START";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				ret = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
				break;
			default:
				ret = "UNKNOWN: " + code;
				break;
		}

		return ret;
	}
}
