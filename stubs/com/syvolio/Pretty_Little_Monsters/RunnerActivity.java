// Stand-in for the game's runner, which hosts this extension: its activity, showing the game's
// view demogl, becomes the current activity and the runner's context when it is created.
package com.syvolio.Pretty_Little_Monsters;

import android.app.Activity;
import android.os.Bundle;

import com.yoyogames.runner.RunnerJNILib;

public class RunnerActivity extends Activity
{
	public static Activity CurrentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		CurrentActivity = this;
		RunnerJNILib.ms_context = this;
	}
}
