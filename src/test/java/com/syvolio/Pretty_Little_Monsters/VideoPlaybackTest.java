/*
 * Tests VideoPlayback on Robolectric's shadow MediaPlayer, using DeviceStandIn as the decoder and
 * renderer and RunnerActivity as the host of the game view. Before each test, a fresh activity and
 * a decoder are set up that play any asset or URL for 1000 ms at 64 x 32 and fail "missing.mp4".
 * The player is read from VideoPlayback's static mMediaPlayer field, so it outlives each
 * VideoPlayback instance and is closed after every test. Playback time moves only when a test
 * idles the main looper. Status reads 0 while playing, -1 after a failure, and -2 before a play,
 * after its end or after Close.
 */
package com.syvolio.Pretty_Little_Monsters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest
{
	private RunnerActivity activity;
	private MediaInfo clip;
	private final VideoPlayback video = new VideoPlayback();

	@Before
	public void startRunner()
	{
		activity = Robolectric.setupActivity(RunnerActivity.class);
		// The returned MediaInfo lets a test schedule events in the clip, as
		// anErrorWhilePlayingReadsAsFailed does.
		clip = DeviceStandIn.decoder(1000, 64, 32, "missing.mp4");
	}

	@After
	public void closeSharedPlayer()
	{
		// Without this, a player left open by one test would still be in the static field when the
		// next test starts.
		video.VideoPlayback_Close();
	}

	private static ShadowMediaPlayer player()
	{
		// This returns the shadow of whichever player is current, so after a second PlayVideo it
		// no longer gives the first.
		return shadowOf((MediaPlayer) ReflectionHelpers.getStaticField(VideoPlayback.class, "mMediaPlayer"));
	}

	private static void run(int ms)
	{
		// Time here is virtual, so run(0) only runs tasks already due; the tests show that this is
		// enough for the player to reach STARTED.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void playsAnAssetIntoAHiddenTextureView() throws Exception
	{
		// This transform makes the asset's descriptor compare by its offset, so the DataSource
		// built from openFd can equal the player's.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		video.VideoPlayback_PlayVideo("clip.mp4");

		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.demogl).getParent();
		// The newest TextureView is child 0 of the game view's parent, which is also where
		// DeviceStandIn.render looks.
		TextureView view = (TextureView) parent.getChildAt(0);
		assertEquals(1, view.getLayoutParams().width);
		assertEquals(1, view.getLayoutParams().height);
		AssetFileDescriptor afd = activity.getAssets().openFd("clip.mp4");
		assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				player().getDataSource());
		// Status is already 0 right after PlayVideo, before the looper has run.
		assertEquals(0.0, video.VideoPlayback_GetStatus(), 0);
		run(0);
		assertEquals(State.STARTED, player().getState());
	}

	@Test
	public void playsTheNameAsAUrlWhenItIsNotAnAsset()
	{
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.demogl).getParent();
		int children = parent.getChildCount();
		video.VideoPlayback_PlayVideo("https://example.com/clip.mp4");
		// The first shadow is kept because player() moves on to the new player after the next
		// PlayVideo.
		ShadowMediaPlayer first = player();
		assertEquals(DataSource.toDataSource("https://example.com/clip.mp4"), first.getDataSource());
		assertEquals(0.0, video.VideoPlayback_GetStatus(), 0);

		video.VideoPlayback_PlayVideo("missing.mp4");
		assertEquals(-1.0, video.VideoPlayback_GetStatus(), 0);
		// A failed play still ends the player before it, and after both plays the parent holds
		// only one extra child.
		assertEquals(State.END, first.getState());
		assertEquals(children + 1, parent.getChildCount());

		// A device's decoder rejects an empty file with IllegalArgumentException, not IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/empty.mp4"), new IllegalArgumentException());
		video.VideoPlayback_PlayVideo("/sdcard/empty.mp4");
		assertEquals(-1.0, video.VideoPlayback_GetStatus(), 0);
	}

	@Test
	public void statusFollowsThePlayToItsEndOrClose()
	{
		assertEquals(-2.0, video.VideoPlayback_GetStatus(), 0);
		video.VideoPlayback_PlayVideo("clip.mp4");
		// The clip runs for 1000 ms, so at 500 ms it is still playing; at 1100 ms it has ended and
		// reads -2, as a closed player does.
		run(500);
		assertEquals(0.0, video.VideoPlayback_GetStatus(), 0);
		run(600);
		assertEquals(-2.0, video.VideoPlayback_GetStatus(), 0);

		video.VideoPlayback_PlayVideo("clip.mp4");
		video.VideoPlayback_Close();
		assertEquals(-2.0, video.VideoPlayback_GetStatus(), 0);
	}

	@Test
	public void anErrorWhilePlayingReadsAsFailed()
	{
		clip.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		video.VideoPlayback_PlayVideo("clip.mp4");
		// The error comes at 500 ms, and the status afterwards stays -1 rather than becoming the
		// -2 an end gives.
		run(1100);
		assertEquals(-1.0, video.VideoPlayback_GetStatus(), 0);
	}

	@Test
	public void setsTheVolumeOfBothChannelsOnceAVideoPlays()
	{
		video.VideoPlayback_SetVolume(0.5);
		video.VideoPlayback_PlayVideo("clip.mp4");
		video.VideoPlayback_SetVolume(0.25);
		assertEquals(0.25f, player().getLeftVolume(), 0);
		assertEquals(0.25f, player().getRightVolume(), 0);
	}

	@Test
	public void readsTheVideoSizeOnlyWhileAVideoIsOpen()
	{
		assertEquals(0.0, video.VideoPlayback_VideoWidth(), 0);
		video.VideoPlayback_PlayVideo("clip.mp4");
		// These sizes come from the create listener in DeviceStandIn.decoder.
		assertEquals(64.0, video.VideoPlayback_VideoWidth(), 0);
		assertEquals(32.0, video.VideoPlayback_VideoHeight(), 0);
		video.VideoPlayback_Close();
		assertEquals(0.0, video.VideoPlayback_VideoHeight(), 0);
	}

	@Test
	public void copiesTheFrameIntoABufferLargeEnough()
	{
		video.VideoPlayback_PlayVideo("clip.mp4");
		ByteBuffer buffer = ByteBuffer.allocate(64 * 32 * 4);
		// This gives 0 until render supplies a SurfaceTexture. A frame needs 64 * 32 * 4 = 8192
		// bytes, and one byte fewer also gives 0.
		assertEquals(0.0, video.VideoPlayback_WriteToBuffer(buffer), 0);
		DeviceStandIn.render(activity);
		assertEquals(1.0, video.VideoPlayback_WriteToBuffer(buffer), 0);
		assertEquals(64 * 32 * 4, buffer.position());
		assertEquals(0.0, video.VideoPlayback_WriteToBuffer(ByteBuffer.allocate(64 * 32 * 4 - 1)), 0);
	}

	@Test
	public void closeStopsAndReleasesThePlayer()
	{
		// Close is called first with nothing open, and this must not fail.
		video.VideoPlayback_Close();
		video.VideoPlayback_PlayVideo("clip.mp4");
		run(0);
		video.VideoPlayback_Close();
		assertEquals(State.END, player().getState());
		assertEquals(-2.0, video.VideoPlayback_GetStatus(), 0);
	}

	@Test
	public void destroyingTheSurfaceReleasesThePlayer()
	{
		video.VideoPlayback_PlayVideo("clip.mp4");
		TextureView view = DeviceStandIn.render(activity);
		((ViewGroup) view.getParent()).removeView(view);
		// Removing the view destroys its surface, which releases the player and leaves no frame to
		// copy.
		assertEquals(State.END, player().getState());
		assertEquals(0.0, video.VideoPlayback_WriteToBuffer(ByteBuffer.allocate(64 * 32 * 4)), 0);

		video.VideoPlayback_PlayVideo("clip.mp4");
		view = DeviceStandIn.render(activity);
		// The view is removed only after Close here, so destroying the surface must also work once
		// the player is already released.
		video.VideoPlayback_Close();
		((ViewGroup) view.getParent()).removeView(view);
	}
}
