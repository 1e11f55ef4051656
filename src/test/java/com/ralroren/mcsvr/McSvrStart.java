package com.ralroren.mcsvr;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the player the way Android would, under Robolectric: points the program folder at the
 * folder given as the first argument (default: the code's own, /sdcard/mcdata), builds
 * McSvrActivity through create, start and resume, hands each SurfaceView its surface callbacks
 * and runs the main looper, in step with the real clock, until the process is stopped. Graphics
 * are Robolectric's native ones, so that Canvas draws real pixels, and StatFs reports the real
 * disk of the program folder and of each mounted USB folder, as a device does.
 */
public class McSvrStart {
	private static final IdentityHashMap<SurfaceView, Boolean> mSurfaces = new IdentityHashMap<>();
	/** The folders whose disk figures StatFs reports: the program folder and each mounted USB folder. */
	static final ArrayList<String> mDisks = new ArrayList<>();
	private static long mDiskTime;

	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("mcsvr.path", new File(args[0]).getAbsolutePath());
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Host.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** Runs inside Robolectric's sandbox, where McSvrActivity and McvPlayer are loaded. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		@Test
		public void run() throws Exception {
			String path = System.getProperty("mcsvr.path");
			if (path != null) {
				setProgramFolder(path);
				keepPrivateFiles(new File(path + ".files"));
			}
			ActivityController<McSvrActivity> ac = startActivity();
			long last = System.nanoTime();
			while (!ac.get().isFinishing())
				last = step(ac, last);
			ac.pause().stop().destroy();
		}
	}

	/** The host's part: McvPlayer keeps the program folder in a private static. */
	static void setProgramFolder(String path) throws Exception {
		Field f = McvPlayer.class.getDeclaredField("mcpath");
		f.setAccessible(true);
		f.set(null, path);
	}

	/**
	 * The app's private files (Context.getFilesDir) outlive the process, as on a device: Robolectric's
	 * own folder for them goes with the process, so it is pointed at keep, beside the program folder.
	 */
	static void keepPrivateFiles(File keep) throws IOException {
		keep.mkdirs();
		Path files = RuntimeEnvironment.getApplication().getDataDir().toPath().resolve("files");
		Files.deleteIfExists(files);
		Files.createSymbolicLink(files, keep.getAbsoluteFile().toPath());
	}

	static ActivityController<McSvrActivity> startActivity() {
		// A frame must not move the clock: the player's vsync thread asks for frames without end,
		// and with the default delay each one would push the clock 15 ms ahead of the real one.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		mSurfaces.clear();
		// The disk figures are there before onCreate, which opens the ports and resumes saved FTP tasks.
		mDisks.clear();
		registerDisk(McvPlayer.getMcpath());
		IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mounted.addDataScheme("file");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				registerDisk(intent.getData().getPath());
			}
		}, mounted);
		ActivityController<McSvrActivity> ac = Robolectric.buildActivity(McSvrActivity.class);
		ac.create().start().resume().visible();
		return ac;
	}

	/** StatFs of path and below: its file system's real size, free and available blocks; step takes them again. */
	static void registerDisk(String path) {
		if (!mDisks.contains(path))
			mDisks.add(path);
		File f = new File(path);
		ShadowStatFs.registerStats(f, blocks(f.getTotalSpace()), blocks(f.getFreeSpace()), blocks(f.getUsableSpace()));
	}

	private static int blocks(long bytes) {
		return (int) Math.min(bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
	}

	/**
	 * One turn of the main looper. Its clock follows the real one; after the main thread was busy it
	 * catches up in steps of at most 50 ms, as the other threads' clock reads would on a device.
	 */
	static long step(ActivityController<McSvrActivity> ac, long last) throws InterruptedException {
		feedSurfaces(ac.get().getWindow().getDecorView());
		// A device's StatFs reads the disk on each call: the figures are taken again about once a second.
		if (System.nanoTime() - mDiskTime > 1000000000L) {
			mDiskTime = System.nanoTime();
			for (String p : new ArrayList<>(mDisks))
				registerDisk(p);
		}
		long dt = Math.min((System.nanoTime() - last) / 1000000, 50);
		ShadowLooper.idleMainLooper(dt, TimeUnit.MILLISECONDS);
		last += dt * 1000000;
		if (System.nanoTime() - last < 50 * 1000000L)
			Thread.sleep(10);
		return last;
	}

	/** surfaceDestroyed for removed SurfaceViews, then surfaceCreated/surfaceChanged for new ones, as a device orders them. */
	static void feedSurfaces(View root) {
		ArrayList<SurfaceView> found = new ArrayList<>();
		collect(root, found);
		for (SurfaceView sv : new ArrayList<>(mSurfaces.keySet())) {
			if (found.contains(sv))
				continue;
			mSurfaces.remove(sv);
			ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
				cb.surfaceDestroyed(h);
		}
		for (SurfaceView sv : found) {
			if (mSurfaces.containsKey(sv))
				continue;
			mSurfaces.put(sv, Boolean.TRUE);
			ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
				cb.surfaceCreated(h);
			ViewGroup.LayoutParams lp = sv.getLayoutParams();
			int w = lp != null && lp.width > 0 ? lp.width : sv.getWidth();
			int hh = lp != null && lp.height > 0 ? lp.height : sv.getHeight();
			h.emitSurfaceChanged(PixelFormat.RGBA_8888, w, hh);
		}
	}

	private static void collect(View v, ArrayList<SurfaceView> out) {
		if (v instanceof SurfaceView)
			out.add((SurfaceView) v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), out);
		}
	}
}
