package com.jalvelin.wifimatic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

/**
 * Starts the app as a launcher does, prints the header and the rows of the visible page and
 * writes a picture of the window to target/wifimatic.png. Not part of the plain test run:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		WifimaticActivity activity = Robolectric.buildActivity(WifimaticActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup header = activity.ts;
		System.out.println(((TextView) header.getChildAt(1)).getText());
		ListView list = (ListView) activity.findViewById(R.id.mypager).findViewWithTag("statelist");
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.textViewlist1)).getText() + ": " + ((TextView) row.findViewById(R.id.textViewlist2)).getText());
		}
		View root = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/wifimatic.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window: target/wifimatic.png");
	}
}
