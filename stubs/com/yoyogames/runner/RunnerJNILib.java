// Stand-in for the game's runner, which hosts this extension: only what the extension uses of it.
package com.yoyogames.runner;

import android.content.Context;

public class RunnerJNILib
{
	/** The runner's activity, set when it is created. */
	public static Context ms_context;
}
