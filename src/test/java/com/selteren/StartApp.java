/*
 * One test method runs the whole start: it resolves the launcher activity through a package
 * manager query, drives it through its lifecycle, lets posted work settle, then walks the view
 * tree and renders the decor view. Output goes to standard output and one PNG file, and nothing is
 * asserted.
 */
package com.selteren;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The host's start: finds the launcher activity in the manifest, starts it as Android would,
 * prints what the screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, PackageManager.MATCH_ALL);
		// The first match is used; with no launcher entry, get(0) throws and the test fails.
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);

		// Robolectric's setup() runs create, start, resume and makes the window visible, and the
		// launcher intent becomes getIntent().
		Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
		// the week pages are drawn by background tasks that report to the main thread
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			// Each idle runs what was posted so far, giving background work about two seconds in
			// all.
			ShadowLooper.idleMainLooper();
		}

		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
			System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		}
		printTexts(activity.getWindow().getDecorView());

		View screen = activity.getWindow().getDecorView();
		// At xhdpi the 360 by 640 dp configuration gives a 720 by 1280 pixel bitmap if the decor
		// view fills the screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist; PNG is lossless, so the quality value has no
		// effect.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	private static void printTexts(View view) {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Whitespace-only texts are skipped, but kept texts print untrimmed.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Depth first, in child order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
