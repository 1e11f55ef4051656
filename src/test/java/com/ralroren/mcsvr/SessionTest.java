package com.ralroren.mcsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Control sessions: the PC software connects, says hello and lists the programs. */
public class SessionTest extends McSvrHarness {

	@Test
	public void helloIsAnsweredWithVersionAndCurrentProgram() throws Exception {
		pc().send(300, null);
		Packet hello = pc().expect(300, 5000);
		assertNotNull(hello);
		assertEquals(88, hello.body.capacity());
		Packet cur = pc().expect(312, 5000);
		assertNotNull(cur);
		assertEquals("prog1", getString(cur.body, 200));
		assertEquals("Hello", getString(cur.body, 40));
	}

	@Test
	public void programListNamesEachProgramFolder() throws Exception {
		pc().send(310, body(4).putInt(1));
		Packet list = pc().expect(310, 5000);
		assertNotNull(list);
		assertEquals(3, list.body.getInt());
		assertEquals(1, list.body.getInt());
		int chars = list.body.getInt();
		byte[] d = new byte[chars * 2];
		list.body.get(d);
		String text = new String(d, StandardCharsets.UTF_16LE);
		assertTrue(text, text.startsWith("prog1?373?") && text.endsWith("?Hello|"));
	}
}
