// Stand-in for the parts of a device that Robolectric, the Android host here, lacks: the video
// decoder behind MediaPlayer and the hardware renderer behind TextureView. Used by the tests and
// the example only.
package com.syvolio.Pretty_Little_Monsters;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

public class DeviceStandIn
{
	/**
	 * The decoder: an asset's file descriptor or a URL with a scheme plays for durationMs at
	 * width x height; any of the names that is neither fails as a missing file does on a device,
	 * and a call the player's state does not allow fails as on a device too.
	 */
	public static MediaInfo decoder(int durationMs, int width, int height, String... names)
	{
		MediaInfo info = new MediaInfo(durationMs, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
		{
			ReflectionHelpers.setField(shadow, "videoWidth", width);
			ReflectionHelpers.setField(shadow, "videoHeight", height);
			shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		});
		for (String name : names)
		{
			if (Uri.parse(name).getScheme() == null)
				ShadowMediaPlayer.addException(DataSource.toDataSource(name), new IOException("No such file: " + name));
		}
		return info;
	}

	/**
	 * The renderer: hands the newest TextureView (child 0 of the game view's parent) a
	 * SurfaceTexture and tells its listener, as hardware rendering would once it is drawn.
	 */
	public static TextureView render(Activity activity)
	{
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.demogl).getParent();
		TextureView view = (TextureView) parent.getChildAt(0);
		view.setSurfaceTexture(new SurfaceTexture(0));
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 1, 1);
		return view;
	}
}
