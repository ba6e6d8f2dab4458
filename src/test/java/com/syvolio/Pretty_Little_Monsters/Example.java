package com.syvolio.Pretty_Little_Monsters;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the runner's part for each video named in -Dvideos (comma-separated) and prints what the
 * runner reads. Started by the README's command only: its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void playEachVideo()
	{
		String[] names = System.getProperty("videos", "clip.mp4").split(",");
		RunnerActivity activity = Robolectric.setupActivity(RunnerActivity.class);
		DeviceStandIn.decoder(3000, 64, 32, names);
		VideoPlayback video = new VideoPlayback();
		// One 64 x 32 frame at 4 bytes a pixel is 8192 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(64 * 32 * 4);
		for (String name : names)
		{
			video.VideoPlayback_PlayVideo(name);
			// Until the renderer gives the view a surface, WriteToBuffer reads 0.
			DeviceStandIn.render(activity);
			// Readings run from 0 to 4000 ms, so the last ones fall after the 3000 ms clip ends.
			for (int ms = 0; ms <= 4000; ms += 1000)
			{
				// Each write moves the position a whole frame on, and clearing puts it back to 0.
				buffer.clear();
				System.out.printf("%s at %d ms: status %.0f, size %.0f x %.0f, WriteToBuffer %.1f%n", name, ms,
						video.VideoPlayback_GetStatus(), video.VideoPlayback_VideoWidth(),
						video.VideoPlayback_VideoHeight(), video.VideoPlayback_WriteToBuffer(buffer));
				ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			}
			video.VideoPlayback_SetVolume(0.5);
			video.VideoPlayback_Close();
			System.out.printf("%s: SetVolume(0.5), Close, status %.0f%n", name, video.VideoPlayback_GetStatus());
		}
	}
}
