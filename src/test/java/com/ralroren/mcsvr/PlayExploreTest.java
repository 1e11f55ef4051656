package com.ralroren.mcsvr;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class PlayExploreTest extends McSvrHarness {
	private static final PrintStream ERR = System.err;
	private final ByteArrayOutputStream mDrawErr = new ByteArrayOutputStream();
	static String PROG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<mcv name=\"Rich\" version=\"1\" screenwidth=\"256\" screenheight=\"128\">\n"
			+ "  <page id=\"1\" name=\"page1\" backcolor=\"#102030\" playtime=\"1\" playtimeMode=\"1\" pageAni=\"3\">\n"
			+ "    <obj objtype=\"McImageBox\" id=\"1\" name=\"img\" left=\"0\" top=\"0\" width=\"128\" height=\"64\" playtime=\"0.5\" animode=\"\">\n"
			+ "      <src file=\"a.png\"/><src file=\"b.png\"/>\n    </obj>\n"
			+ "    <obj objtype=\"McShapeBox\" id=\"2\" name=\"shape\" left=\"128\" top=\"0\" width=\"64\" height=\"64\" backcolor=\"#FF0000\"/>\n"
			+ "    <obj objtype=\"McClockBox\" id=\"3\" name=\"clock\" left=\"192\" top=\"0\" width=\"64\" height=\"64\"/>\n"
			+ "    <obj objtype=\"McTextBox\" id=\"4\" name=\"scroll\" left=\"0\" top=\"64\" width=\"256\" height=\"32\" fontsize=\"16\" fontcolor=\"#FFFFFF\" txt=\"Scrolling text over the LED\" animode=\"左移\" speedlevel=\"5\"/>\n"
			+ "  </page>\n"
			+ "  <page id=\"2\" name=\"page2\" backcolor=\"#000000\" playtime=\"1\" playtimeMode=\"1\" effect=\"1\">\n"
			+ "    <obj objtype=\"McTextBox\" id=\"5\" name=\"t2\" left=\"0\" top=\"0\" width=\"256\" height=\"128\" fontsize=\"24\" fontcolor=\"#00FF00\" txt=\"Page two\"/>\n"
			+ "  </page>\n</mcv>\n";

	@Override
	protected void prepare() throws Exception {
		write("prog1/mcv.xml", PROG);
		BufferedImage im = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(im, "png", file("prog1/a.png"));
		ImageIO.write(im, "png", file("prog1/b.png"));
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				String t = Thread.currentThread().getName();
				if (t.equals("draw") || t.equals("load"))
					synchronized (mDrawErr) { mDrawErr.write(b); }
				ERR.write(b);
			}
		}, true));
	}

	@After
	public void restore() { System.setErr(ERR); }

	@Test
	public void explore() throws Exception {
		McvPlayer p = McSvrActivity.getPlayer();
		java.util.HashSet<Integer> pages = new java.util.HashSet<>();
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			idle(50);
			Mcv m = McSvrActivity.getActiveMcv();
			if (m != null) pages.add(m.getCurPageNo());
			if (m != null) {
				McvObj img = m.FindObj("img");
				McvObj t2 = m.FindObj("t2");
				String a = img == null ? "-" : img.getItemCount() + " " + img.getItem(0) + " " + (img.getItem(0) == null ? "" : ((McvImageItem) img.getItem(0)).tex);
				if (img != null && img.getItem(0) != null && ((McvImageItem) img.getItem(0)).tex != null) a += " " + ((McvImageItem) img.getItem(0)).tex.loadstate + " id=" + ((McvImageItem) img.getItem(0)).tex.texid;
				String b = t2 == null ? "-" : "" + t2.getSyncObj();
				if (t2 != null && t2.getSyncObj() != null && t2.getSyncObj().getItem(0) != null) { McvImageItem it = (McvImageItem) t2.getSyncObj().getItem(0); b += " " + it.imgw + "x" + it.imgh + " " + (it.tex == null ? null : it.tex.loadstate + " id=" + it.tex.texid); }
				System.out.println("EXPLORE p=" + m.getCurPageNo() + " img=" + a + " t2=" + b);
			}
		}
		System.out.println("EXPLORE pages=" + pages + " frame=" + p.getFrameNo() + " same=" + (p == McSvrActivity.getPlayer()));
		System.out.println("EXPLORE drawErr=" + mDrawErr);
	}
}
