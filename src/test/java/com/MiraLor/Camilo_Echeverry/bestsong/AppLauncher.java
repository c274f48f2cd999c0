package com.MiraLor.Camilo_Echeverry.bestsong;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. Outside the
 * normal test run: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() {
		AppHost host = new AppHost();
		Audioplayer_1587457692_25a19c8bf4 player = Robolectric.buildActivity(Audioplayer_1587457692_25a19c8bf4.class).setup().get();
		host.settle();
		RecyclerView grid = player.findViewById(R.id.track_grid);
		System.out.println("Tracks in the grid:");
		for (int i = 0; i < grid.getChildCount(); i++)
			System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
	}
}
