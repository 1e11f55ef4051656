/*
 * Checks the renderer's geometry and text helpers under Robolectric, with each test standing
 * alone. The tests cover output rectangles that are clipped together with their texture
 * coordinates, cube and sphere meshes that must keep their data through a save and load, lunar
 * date text, a font list that must survive being saved and read again, 3D paths, digit drawing in
 * right-aligned text, and a shape parameter string written back after a resize. The font pool is
 * static, so the font test clears its list file when it finishes.
 */
package com.ralroren.mcsvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Rules under the renderer: out rects and clipping, mesh files and shapes, lunar dates, the font list. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	/**
	 * Gives each test a fresh folder for the mesh and font files it writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Checks only the first expect.length items, each within 1e-6, so a longer list can pass.
	 */
	private static void assertList(float[] expect, float[] list) {
		for (int i = 0; i < expect.length; i++)
			assertEquals("item " + i, expect[i], list[i], 1e-6f);
	}

	@Test
	public void outRectsAreClippedTogetherWithTheirUv() {
		EglRender r = new EglRender();
		r.setCanvasSize(200, 100);
		// With a null rectangle and null UV, the whole 200x100 canvas maps to 0..1 on both axes,
		// giving one rect.
		assertEquals(1, r.refreshOutRectList(null, null));
		assertList(new float[] {0, 0, 1, 1}, r.getOutRectlist());
		assertList(new float[] {0, 0, 1, 1}, r.getOutUVList());

		r.setClipRect(new RectF(50, 25, 150, 75));
		assertEquals(1, r.refreshOutRectList(new RectF(0, 0, 200, 100), new RectF(0, 0, 0.5f, 1)));
		// The list is x, y, width, height as canvas fractions: the clip 50..150 by 25..75 on a
		// 200x100 canvas gives 0.25, 0.25, 0.5, 0.5.
		assertList(new float[] {0.25f, 0.25f, 0.5f, 0.5f}, r.getOutRectlist());
		// The UV is cut in the same proportion: the clip keeps u from a quarter to three quarters
		// of the 0..0.5 range, so u runs 0.125..0.375 with a width of 0.25.
		assertList(new float[] {0.125f, 0.25f, 0.25f, 0.5f}, r.getOutUVList());
		// mirrored: x 200 shows u 0, so the clip edge x 150 shows u 0.25
		assertEquals(1, r.refreshOutRectList(new RectF(200, 0, 0, 100), null));
		// A mirrored rect starts at x 150, which is 0.75, and keeps a negative width of -0.5.
		assertList(new float[] {0.75f, 0.25f, -0.5f, 0.5f}, r.getOutRectlist());
		assertList(new float[] {0.25f, 0.25f, 0.5f, 0.5f}, r.getOutUVList());
		// This rect only touches the clip edge at x 50, so no area is left and the count is 0.
		assertEquals(0, r.refreshOutRectList(new RectF(0, 0, 50, 100), null));
		// A rect of zero width gives no output either, even though it lies inside the clip.
		assertEquals(0, r.refreshOutRectList(new RectF(60, 30, 60, 70), null));

		r.setClipRect(null);
		// With the clip removed, the same 0..50 rect is no longer cut away: 50/200 gives a width
		// of 0.25.
		assertEquals(1, r.refreshOutRectList(new RectF(0, 0, 50, 100), null));
		assertList(new float[] {0, 0, 0.25f, 1}, r.getOutRectlist());
	}

	@Test
	public void meshShapesHaveTheirBoundsAndSurviveSaveAndLoad() throws Exception {
		McvMesh cube = McvMesh.createCubeMesh(2, 4, 6, 0, 1, 0, 0);
		// 36 is the expected vertex count for a cube of six faces with two triangles each.
		assertEquals(36, cube.getVcount());
		// The bounds start at x 0, so the cube spans 0..2 on x and does not sit around its center.
		assertEquals(0, cube.bound_p1.x, 1e-5f);
		assertEquals(2, cube.getBoundWidth(), 1e-5f);
		assertEquals(4, cube.getBoundHeight(), 1e-5f);
		assertEquals(6, cube.getBoundDepth(), 1e-5f);

		McvMesh sphere = McvMesh.createSphereMesh(1.5f, 16);
		// A radius of 1.5 gives bounds 3 wide and 3 high.
		assertEquals(3, sphere.getBoundWidth(), 1e-4f);
		assertEquals(3, sphere.getBoundHeight(), 1e-4f);
		assertTrue(sphere.getIndexCount() > 0);
		for (McvMesh m : new McvMesh[] {cube, sphere}) {
			// Both meshes write to the same path, so the second save replaces the first file.
			String f = new File(tmp.getRoot(), "m.m3dt").getPath();
			assertTrue(m.save(f));
			McvMesh l = new McvMesh();
			assertTrue(l.load(f));
			assertEquals(m.getVcount(), l.getVcount());
			// A delta of 0 means the floats must come back exactly as they were saved.
			assertArrayEquals(m.fbuf, l.fbuf, 0);
			assertArrayEquals(m.ibuf, l.ibuf);
			assertArrayEquals(m.attr, l.attr);
			assertEquals(m.getBoundWidth(), l.getBoundWidth(), 0);
			assertEquals(m.bound_p1.z, l.bound_p1.z, 0);
		}
	}

	private static String lunar(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// clear() sets every time field to zero, so only the date decides the result. Calendar
		// months are zero-based, hence m - 1.
		c.clear();
		c.set(y, m - 1, d);
		return new Lunar(c).toString();
	}

	@Test
	public void lunarTextOfKnownDates() {
		assertEquals("正月初一", lunar(1900, 1, 31));
		assertEquals("腊月三十", lunar(2024, 2, 9));
		assertEquals("正月初一", lunar(2024, 2, 10));
		assertEquals("正月二十", lunar(2024, 2, 29));
		assertEquals("二月初一", lunar(2024, 3, 10));
		assertEquals("二月廿九", lunar(2023, 3, 20));
		// In 2023 the second lunar month repeats as a leap month, so its first day gets the 闰
		// prefix.
		assertEquals("闰二月初一", lunar(2023, 3, 22));
		assertEquals("三月初一", lunar(2023, 4, 20));
		assertEquals("闰四月十五", lunar(2020, 6, 6));
	}

	@Test
	public void fontListKeepsItsDefaultFontWhenSavedAndLoadedAgain() throws Exception {
		File dir = tmp.newFolder("fonts");
		try (FileOutputStream o = new FileOutputStream(new File(dir, "font.xml"))) {
			// The list gives version 3 and names one font, Sys, as the default.
			o.write(("<fontlist ver=\"3\"><font name=\"Sys\" file=\"sys.ttf\" default=\"1\"/></fontlist>")
					.getBytes(StandardCharsets.UTF_8));
		}
		// An empty file is enough for LoadFont to find MyFont.
		new FileOutputStream(new File(dir, "MyFont.ttf")).close();
		try {
			McvPlayer.InitFontPool(dir.getPath());
			assertNotNull(McvFontPool.GetFontInfo("Sys"));
			// a font loaded for the first time is added to font.xml
			assertNotNull(McvFontPool.LoadFont("MyFont", ""));
			McvPlayer.InitFontPool(dir.getPath());
			// Reading the folder again must show the font that was added and must still keep the
			// default Sys.
			assertNotNull(McvFontPool.GetFontInfo("MyFont"));
			assertNotNull(McvFontPool.GetFontInfo("Sys"));
		} finally {
			McvFontPool.fontxml = ""; // the list file of this folder, which goes with the test
		}
	}

	@Test
	public void aBezierBackToItsStartLeavesTheTempPoolFree() throws Exception {
		McvPath3D path = new McvPath3D();
		assertTrue(path.add("type=moveto;pos=1,2,3;", ""));
		path.add("type=bezier;pos=1,2,3;angle=30;", "");
		// another thread (the draw thread) still gets the pool's lock
		Thread t = new Thread(() -> {
			sm.beginGetP();
			sm.endGetP();
		});
		t.setDaemon(true);
		t.start();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	public void aCirclePathAboveItsCenterKeepsItsHeight() {
		McvPath3D path = new McvPath3D();
		// The start point lies 1 above the center on y and 1 away from the axis.
		assertTrue(path.add("type=moveto;pos=1,1,0;", ""));
		assertTrue(path.add("type=circle;center=0,0,0;axis=0,1,0;", ""));
		TGtPos p = new TGtPos();
		assertTrue(path.getPosByProgress(0.25f, p));
		assertEquals(1, p.y, 1e-4f);
		// A quarter of the way round, the point must keep y 1 and its distance of 1 from the y
		// axis.
		assertEquals(1, (float) Math.hypot(p.x, p.z), 1e-4f);
	}

	/**
	 * Native graphics mode draws real pixels, so the lit counts mean something.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rightAlignedTextKeepsItsDigitsDrawnInTheNumberFont() {
		Bitmap b = Bitmap.createBitmap(200, 30, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setTextSize(20);
		p.setColor(Color.WHITE);
		p.setTextAlign(Paint.Align.RIGHT);
		DrawUtils.setFontVertical(0);
		DrawUtils.beginNumFont(Color.WHITE, 0);
		DrawUtils.DrawTxt(new Canvas(b), p, "ab12", new RectF(100, 0, 200, 30), true);
		DrawUtils.endNumFont();
		int[] lit = new int[2]; // "ab" left of x 75, "12" from 75 to 100
		for (int y = 0; y < 30; y++)
			for (int x = 50; x < 100; x++)
				if (Color.alpha(b.getPixel(x, y)) > 0x80)
					lit[x < 75 ? 0 : 1]++;
		// Each half needs more than 50 pixels with alpha above 0x80, so neither the letters nor
		// the digits may go missing.
		assertTrue(lit[0] + " " + lit[1], lit[0] > 50 && lit[1] > 50);
	}

	@Test
	public void resizedShapeKeyIsWrittenWithItsValues() {
		AniPara.TAniPara p = AniPara.createAniPara("atype=3;f1=4;f2=4;f3=8;f4=8;");
		// Scaling by 2 on every axis is expected to double f3 from 8 to 16.
		p.resize(2, 2, 2, null);
		// The string from makepara must parse back into a valid shape that carries the new values.
		AniPara.TParaShape l = (AniPara.TParaShape) AniPara.createAniPara(p.makepara());
		assertTrue(l.isParaOk());
		assertEquals(16, l.f3, 1e-4f);
	}
}
