/*
 * Exercises the download service of one Node whose SlavePathList is a temporary folder. It covers
 * plain downloads, image variants chosen by query parameters, Content-Disposition for save-as,
 * refused and missing paths, and files found only under the slave path.
 */
package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.velnotia.httpfiletrans.client.HttpDownload;
import net.velnotia.httpfiletrans.util.CommonUtil;

/** The download job and its image variants, against the deployed web app. */
public class DownloadTest {
	private static File slavePath;
	private static Node node;

	@BeforeClass
	public static void start() throws Exception {
		slavePath = Node.tempDir("slavepath");
		node = new Node("SlavePathList=" + slavePath);
	}

	@AfterClass
	public static void stop() throws Exception {
		node.close();
	}

	@Test
	public void downloadsAFileUnderRootPath() throws Exception {
		byte[] data = Node.randomBytes(100_000);
		node.put("docs/a.bin", data);
		File local = Node.tempDir("local");
		new HttpDownload().getHttpFile(Node.HOST, node.port, "docs/a.bin", local.getPath(), "a.bin", 1);
		assertArrayEquals(data, Node.read(new File(local, "a.bin")));
	}

	private static byte[] body(String query) throws Exception {
		return Node.body(node.get(query));
	}

	@Test
	public void imageVariants() throws Exception {
		node.put("img/p.png", Node.image(200, 100, "png"));
		BufferedImage sub = Node.decode(body("method=download&FilePath=img/p.png&Bounds=150,20,80,40"));
		// Bounds 150,20,80,40 on the 200 by 100 image asks for x from 150 to 230, clipped at 200
		// to a width of 50; the 40 rows from 20 fit.
		assertEquals(50, sub.getWidth()); // clipped to the image
		assertEquals(40, sub.getHeight());
		byte[] thumb = body("method=download&FilePath=img/p.png&Scale=0.5");
		assertTrue(Node.isJpeg(thumb));
		// Scale=0.5 turns 200 by 100 into a 100 by 50 JPEG.
		assertEquals(100, Node.decode(thumb).getWidth());
		assertEquals(50, Node.decode(thumb).getHeight());
		BufferedImage boxed = Node.decode(body("method=download&FilePath=img/p.png&ScaleBox=50,50"));
		// ScaleBox=50,50 fits the 2:1 image inside 50 by 50 keeping its ratio: 50 by 25.
		assertEquals(50, boxed.getWidth());
		assertEquals(25, boxed.getHeight());
		ByteArrayOutputStream alpha = new ByteArrayOutputStream();
		// A transparent ARGB PNG checks that cropping also works on an image with alpha.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", alpha);
		node.put("img/alpha.png", alpha.toByteArray());
		assertEquals(10, Node.decode(body("method=download&FilePath=img/alpha.png&Bounds=0,0,10,10")).getWidth());
		byte[] contrast = body("method=download&FilePath=img/p.png&contrast=0.5");
		assertEquals((byte) 0x89, contrast[0]); // png kept
		// The pixel at 10,10 is expected to come back as red 0x7f with no green or blue.
		assertEquals(0x7f << 16, Node.decode(contrast).getRGB(10, 10) & 0xffffff);
	}

	@Test
	public void saveAsAddsContentDisposition() throws Exception {
		node.put("s.txt", "x".getBytes());
		HttpURLConnection c = node.get("method=download&FilePath=s.txt&SaveAsFlag=true&FileName=x.txt");
		assertEquals("attachment; filename=x.txt", c.getHeaderField("Content-Disposition"));
		c = node.get("method=download&FilePath=s.txt&SaveAsFlag=true&FileName=" + CommonUtil.encodePath("a\"b;c d.txt"));
		// encodePath turns the quote, semicolon and space into %22, %3B and %20, and the header
		// keeps that encoded form.
		assertEquals("attachment; filename=a%22b%3Bc%20d.txt", c.getHeaderField("Content-Disposition"));
	}

	@Test
	public void refusesClimbingAndNkzAndMissesMissing() throws Exception {
		node.put("in.txt", "x".getBytes());
		// a/../../ climbs above root and back into it by its folder name, landing on in.txt, yet
		// the path with .. is refused with 403.
		assertEquals(403, node.get("method=download&FilePath=a/../../" + node.root.getName() + "/in.txt").getResponseCode());
		// An nkz archive asked for directly is refused with 403.
		assertEquals(403, node.get("method=download&FilePath=scan/scanfiles.nkz").getResponseCode());
		assertEquals(404, node.get("method=download&FilePath=none.txt").getResponseCode());
	}

	@Test
	public void servesFromSlavePathList() throws Exception {
		// o.txt exists only under the slave path, never under root.
		Node.write(new File(slavePath, "old/o.txt"), "old".getBytes());
		assertEquals("old", node.text("method=download&FilePath=old/o.txt"));
	}
}
