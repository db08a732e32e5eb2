/*
 * Feeds SUMClientIOAndDataAnalyzer.process with replies built as object streams, an int code
 * followed by its fields. It checks the request that comes back, the exit status and the files in
 * Patch. The settings are small, so every byte count and retry below can be traced by hand.
 */
package com.adventnet.tools.sum.client.session;

import static org.junit.Assert.*;

import com.adventnet.tools.sum.client.util.SUMClientUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analyzer fed with replies as the server builds them, without a display, so every question
 * is answered with its default, no.
 */
public class SUMClientIOAndDataAnalyzerTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private File patch;

	@Before
	public void setUp() throws Exception
	{
		// getSUMHome reads this on each call, so Patch and conf resolve inside the temporary home.
		System.setProperty("sum.home", home.getRoot().getPath());
		patch = new File(home.getRoot(), "Patch");
		home.newFolder("conf");
		Files.write(new File(home.getRoot(), "conf/sum.conf").toPath(), "product.name=Demo".getBytes());
		SUMClientUtil.setExitStatus(0);
	}

	private SUMClientIOAndDataAnalyzer analyzer(String... settings)
	{
		Properties props = new Properties();
		// A BufferSize of 3 splits a five-byte file into frames at 0 and 3; a MaxRetryCount of 2
		// allows a missed frame to be asked for twice more.
		props.setProperty("BufferSize", "3");
		props.setProperty("MaxRetryCount", "2");
		props.setProperty("DiskSpaceCheckEnabled", "true");
		for (String setting : settings)
			props.setProperty(setting, "true");
		SUMClientIOAndDataAnalyzer analyzer = new SUMClientIOAndDataAnalyzer();
		analyzer.init(props);
		return analyzer;
	}

	private static byte[] reply(Object... parts) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		for (Object part : parts)
		{
			if (part instanceof Integer) out.writeInt((Integer) part);
			else if (part instanceof Long) out.writeLong((Long) part);
			else if (part instanceof Boolean) out.writeBoolean((Boolean) part);
			else if (part instanceof byte[]) out.write((byte[]) part);
			else out.writeObject(part);
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static byte[] patchStatus(int status, boolean downloadAllowed, String... newestFirst) throws Exception
	{
		ArrayList<String[]> packs = new ArrayList<>();
		for (String pack : newestFirst)
			packs.add(new String[] {pack, "version"});
		// Packs come newest first as name and version pairs, with "info" as the third field.
		return reply(2, status, "info", downloadAllowed, packs);
	}

	private static ObjectInputStream request(byte[] request, int code) throws Exception
	{
		assertNotNull(request);
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(request));
		assertEquals(code, in.readInt());
		return in;
	}

	private static String fileRequested(byte[] request) throws Exception
	{
		ObjectInputStream in = request(request, 3);
		in.readObject();
		in.readObject();
		in.readInt();
		return (String) in.readObject();
	}

	private static long frameRequested(byte[] request) throws Exception
	{
		return request(request, 5).readLong();
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(patch, name).toPath()));
	}

	@Test
	public void helloAsksForThePatchStatus() throws Exception
	{
		// A hello reply with code 1 and a session id is answered with a code 2 request.
		request(analyzer().process(reply(1, "session")), 2);
	}

	@Test
	public void upToDateEndsTheSession() throws Exception
	{
		assertNull(analyzer().process(patchStatus(0, true)));
		assertEquals(0, SUMClientUtil.getExitStatus());
	}

	@Test
	public void compatiblePackNotToDownload() throws Exception
	{
		// Status 1 with download not allowed gives 101 with AutoUpdate and 102 without it, and no
		// insdet.tmp either way.
		assertNull(analyzer("AutoUpdate").process(patchStatus(1, false, "sp2")));
		assertEquals(101, SUMClientUtil.getExitStatus());

		assertNull(analyzer().process(patchStatus(1, false, "sp2")));
		assertEquals(102, SUMClientUtil.getExitStatus());
		assertFalse(new File(patch, "insdet.tmp").exists());
	}

	@Test
	public void compatiblePackToDownload() throws Exception
	{
		// With download allowed but no AutoUpdate, the session ends with 101. With AutoUpdate the
		// oldest pack, sp2, is asked for first, while insdet.tmp lists every pack newest first.
		assertNull(analyzer().process(patchStatus(1, true, "sp2")));
		assertEquals(101, SUMClientUtil.getExitStatus());
		assertFalse(new File(patch, "insdet.tmp").exists());

		assertEquals("sp2", fileRequested(analyzer("AutoUpdate").process(patchStatus(1, true, "sp3", "sp2"))));
		assertEquals("sp3,version\nsp2,version\n", read("insdet.tmp"));
	}

	@Test
	public void incompatiblePack() throws Exception
	{
		// Status 2 gives 102 unless download is allowed and AutoUpdate is set, in which case sp2
		// is asked for.
		assertNull(analyzer("AutoUpdate").process(patchStatus(2, false, "sp2")));
		assertEquals(102, SUMClientUtil.getExitStatus());

		SUMClientUtil.setExitStatus(0);
		assertNull(analyzer().process(patchStatus(2, true, "sp2")));
		assertEquals(102, SUMClientUtil.getExitStatus());
		assertFalse(new File(patch, "insdet.tmp").exists());

		assertEquals("sp2", fileRequested(analyzer("AutoUpdate").process(patchStatus(2, true, "sp2"))));
	}

	@Test
	public void unknownPack() throws Exception
	{
		patch.mkdirs();
		new File(patch, "revdet.tmp").createNewFile();
		// Status 3 with plain AutoUpdate ends with 102 and deletes an old revdet.tmp; with
		// SmartRevert and AutoRevert it ends with 107, and revdet.tmp lists only sp3.
		assertNull(analyzer("AutoUpdate").process(patchStatus(3, false)));
		assertEquals(102, SUMClientUtil.getExitStatus());
		assertFalse(new File(patch, "revdet.tmp").exists());

		assertNull(analyzer("SmartRevert", "AutoRevert").process(patchStatus(3, false, "sp3", "sp2")));
		assertEquals(107, SUMClientUtil.getExitStatus());
		assertEquals("sp3\n", read("revdet.tmp"));
		assertFalse(new File(patch, "insdet.tmp").exists());
	}

	@Test
	public void smartRevertWithoutPacksOnAFreshHome() throws Exception
	{
		// Patch does not exist beforehand, and revdet.tmp is still created, empty.
		assertNull(analyzer("SmartRevert", "AutoRevert").process(patchStatus(3, false)));
		assertEquals(107, SUMClientUtil.getExitStatus());
		assertEquals("", read("revdet.tmp"));
	}

	@Test
	public void downloadsEveryPackFrameByFrame() throws Exception
	{
		SUMClientIOAndDataAnalyzer analyzer = analyzer("AutoUpdate");
		analyzer.process(patchStatus(1, true, "sp3", "sp2"));
		// The file reply names sp2 with 5 bytes, so frames of 3 start at 0 and 3: "abc" leads to a
		// request at 3, and "de" completes the file, after which the next pack, sp3, is asked for.
		assertEquals(0, frameRequested(analyzer.process(reply(4, 0, 5L, 2L, 3, "sp2"))));
		assertEquals(3, frameRequested(analyzer.process(reply(6, 3, "abc".getBytes()))));
		assertEquals("sp3", fileRequested(analyzer.process(reply(6, 2, "de".getBytes()))));
		assertEquals("abcde", read("sp2"));

		assertEquals(0, frameRequested(analyzer.process(reply(4, 0, 1L, 1L, 3, "sp3"))));
		// The last frame of the last pack ends the session with 103.
		assertNull(analyzer.process(reply(6, 1, "f".getBytes())));
		assertEquals("f", read("sp3"));
		assertEquals(103, SUMClientUtil.getExitStatus());
	}

	@Test
	public void existingFileKeptWhenNotToBeOverwritten() throws Exception
	{
		SUMClientIOAndDataAnalyzer analyzer = analyzer();
		analyzer("AutoUpdate").process(patchStatus(1, true, "sp3", "sp2"));
		Files.write(new File(patch, "sp2").toPath(), "old".getBytes());
		// This analyzer lacks AutoUpdate and sp2 already holds old, so it keeps the file and moves
		// on to sp3.
		assertEquals("sp3", fileRequested(analyzer.process(reply(4, 0, 5L, 2L, 3, "sp2"))));
		assertEquals("old", read("sp2"));
	}

	@Test
	public void fileOutsideThePatchDirectoryRefused() throws Exception
	{
		patch.mkdirs();
		File other = home.newFile("other");
		Files.write(other.toPath(), "kept".getBytes());
		// A name leading out of Patch ends the session with 100 and writes nothing.
		assertNull(analyzer("AutoUpdate").process(reply(4, 0, 5L, 2L, 3, "../other")));
		assertEquals("kept", new String(Files.readAllBytes(other.toPath())));
		assertEquals(100, SUMClientUtil.getExitStatus());
	}

	@Test
	public void downloadAbortedWithoutDiskSpace() throws Exception
	{
		SUMClientIOAndDataAnalyzer analyzer = analyzer("AutoUpdate");
		analyzer.process(patchStatus(1, true, "sp2"));
		// Half of Long.MAX_VALUE bytes exceeds any usable space, so with the disk check on, the
		// session ends before sp2 is created.
		assertNull(analyzer.process(reply(4, 0, Long.MAX_VALUE / 2, 1L, 3, "sp2")));
		assertFalse(new File(patch, "sp2").exists());
	}

	@Test
	public void downloadRefusedByTheServer() throws Exception
	{
		// Non-zero statuses 10 and 12 in a file reply end the session without touching the exit
		// status.
		assertNull(analyzer().process(reply(4, 10)));
		assertNull(analyzer().process(reply(4, 12)));
		assertEquals(0, SUMClientUtil.getExitStatus());
	}

	@Test
	public void failedFrameAskedAgainUntilMaxRetryCount() throws Exception
	{
		SUMClientIOAndDataAnalyzer analyzer = analyzer("AutoUpdate");
		analyzer.process(patchStatus(1, true, "sp2"));
		analyzer.process(reply(4, 0, 5L, 2L, 3, "sp2"));
		// Each null is a missed reply: the frame at offset 3 is asked for twice more, as
		// MaxRetryCount allows, and the third miss ends the session.
		assertEquals(3, frameRequested(analyzer.process(reply(6, 3, "abc".getBytes()))));
		assertEquals(3, frameRequested(analyzer.process(null)));
		assertEquals(3, frameRequested(analyzer.process(null)));
		assertNull(analyzer.process(null));
	}

	@Test
	public void failedPatchStatusRequestIsAnError() throws Exception
	{
		SUMClientIOAndDataAnalyzer analyzer = analyzer();
		analyzer.process(reply(1, "session"));
		// A missed reply to the patch status request is an error with 100, unlike a missed frame.
		assertNull(analyzer.process(null));
		assertEquals(100, SUMClientUtil.getExitStatus());
	}

	@Test
	public void installDetailsWritten() throws Exception
	{
		// Code 8 carries pack names, which are written one per line to insdet.tmp, and the session
		// ends with 103.
		assertNull(analyzer().process(reply(8, new String[] {"sp2", "sp3"})));
		assertEquals("sp2\nsp3\n", read("insdet.tmp"));
		assertEquals(103, SUMClientUtil.getExitStatus());
	}

	@Test
	public void replyWithAnotherClassRefused() throws Exception
	{
		// A Date where patchStatus puts the "info" string is refused, and the session ends with
		// 100.
		assertNull(analyzer().process(reply(2, 1, new Date(), true, new ArrayList<String[]>())));
		assertEquals(100, SUMClientUtil.getExitStatus());
	}
}
