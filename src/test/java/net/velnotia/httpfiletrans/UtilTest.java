/*
 * Calls FileOperator, FileLocker, ImageCutter and ImageTransUtil directly in the test JVM, without
 * a server. It works on temp folders and on images from Node.image, which are red on their left
 * half and blue on their right half. Only contrast needs Config, which localConfig provides.
 */
package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import net.velnotia.httpfiletrans.io.FileOperator;
import net.velnotia.httpfiletrans.util.FileLocker;
import net.velnotia.httpfiletrans.util.ImageCutter;
import net.velnotia.httpfiletrans.util.ImageTransUtil;

/** The rules of FileOperator, ImageCutter and ImageTransUtil that the jobs rest on. */
public class UtilTest {

	@Test
	public void fileCopyResumesAndFolderCopyRecurses() throws Exception {
		File dir = Node.tempDir("files");
		byte[] data = Node.randomBytes(100);
		File src = Node.write(new File(dir, "src/a/f.bin"), data);
		Node.write(new File(dir, "src/b.bin"), Node.randomBytes(30));
		// dest holds the first 40 of the 100 bytes, and the copy with the flag set must end with
		// all 100.
		File dest = Node.write(new File(dir, "part.bin"), Arrays.copyOf(data, 40));
		new FileOperator(src.getPath()).copyTo(dest.getPath(), true);
		assertArrayEquals(data, Node.read(dest));

		// The nested target folder does not exist yet. The whole src tree, subfolder included, is
		// copied under it.
		new FileOperator(dir + "/src").copyTo(dir + "/copy/deep", false);
		assertArrayEquals(data, Node.read(new File(dir, "copy/deep/a/f.bin")));
		// The copied tree holds 100 + 30 = 130 bytes. For a plain file the size is 0.
		assertEquals(130, new FileOperator(dir + "/copy").getDirSize());
		assertEquals(0, new FileOperator(dest.getPath()).getDirSize());

		assertTrue(new FileOperator(dir + "/copy").delete());
		assertFalse(new File(dir, "copy").exists());
		// Deleting a path that does not exist still returns true.
		assertTrue(new FileOperator(dir + "/none").delete());
	}

	@Test
	public void renameAndExtension() throws Exception {
		File dir = Node.tempDir("files");
		File file = Node.write(new File(dir, "a.txt"), "a".getBytes());
		assertTrue(new FileOperator(file.getPath()).renameTo(file.getPath())); // same name: left as it is
		assertTrue(file.exists());
		// A rename that only changes the letter case is reported as done.
		assertTrue(new FileOperator(file.getPath()).renameTo(dir + "/A.TXT"));
		assertTrue(new File(dir, "A.TXT").exists());
		assertTrue(new FileOperator(dir + "/A.TXT").renameTo(dir + "/b.txt"));
		assertTrue(new File(dir, "b.txt").exists() && !new File(dir, "A.TXT").exists());

		assertEquals("tar.gz", new FileOperator("dir/a.tar.gz").getExtension());
		// The extension is everything after the first dot of the last name: "a.tar.gz" gives
		// "tar.gz". A dot only in a folder name, or a trailing slash, gives null.
		assertEquals("tar.gz", new FileOperator("a.tar.gz").getExtension());
		assertNull(new FileOperator("dir.x/").getExtension());
		assertNull(new FileOperator("dir.x/name").getExtension());
	}

	@Test
	public void aHeldLockTimesOutAndStaysHeld() throws Exception {
		File lock = new File(Node.tempDir("locks"), "f.lck");
		FileLocker holder = new FileLocker(lock);
		assertTrue(holder.lockFile(100));
		FileLocker other = new FileLocker(lock);
		// The second locker gives up after 100 ms. Its unlock leaves the holder's file in place;
		// only the holder's unlock removes it.
		assertFalse(other.lockFile(100));
		other.unlock();
		assertTrue(lock.exists());
		holder.unlock();
		assertFalse(lock.exists());
	}

	@Test
	public void subImagesOutsideTheImageAreRefused() throws Exception {
		File dir = Node.tempDir("images");
		BufferedImage image = Node.decode(Node.image(300, 200, "png"));
		File sub = new File(dir, "sub.png");
		// 250 + 100 = 350 goes past the 300-pixel width, so the save is refused and no file is
		// written.
		assertFalse(ImageCutter.saveSubImage(image, new Rectangle(250, 0, 100, 10), sub));
		assertFalse(sub.exists());
		assertTrue(ImageCutter.saveSubImage(image, new Rectangle(0, 0, 100, 10), sub));
		assertEquals(100, Node.decode(Node.read(sub)).getWidth());
		// A negative x yields an empty array instead of an image.
		assertEquals(0, ImageCutter.saveSubImage(image, new Rectangle(-1, 0, 10, 10)).length);
		byte[] png = Node.image(300, 200, "png");
		assertEquals(0, ImageCutter.cutImageToBytes(png).length); // its fixed area is off this image
		assertEquals(20, Node.decode(ImageCutter.cutImageToBytes(new Rectangle(0, 0, 20, 10), png)).getWidth());

		// cut keeps all below and right of (100, 100)
		File src = Node.write(new File(dir, "src.png"), Node.image(300, 200, "png"));
		ImageCutter.cut(src.getPath(), dir + "/cut", "c.png");
		BufferedImage cut = Node.decode(Node.read(new File(dir, "cut/c.png")));
		// Keeping everything right of and below (100, 100) on a 300 by 200 image leaves 200 by
		// 100.
		assertEquals(200, cut.getWidth());
		assertEquals(100, cut.getHeight());
	}

	@Test
	public void imagesAreClippedAndNeverEnlarged() throws Exception {
		byte[] png = Node.image(300, 200, "png");
		BufferedImage sub = Node.decode(ImageCutter.getSubimageBytes(new ByteArrayInputStream(png),
				new Rectangle(-50, 400, 0, 0)));
		// Traced: x of -50 becomes 0, and y of 400 becomes 199. The zero sizes then reach to the
		// edges: 300 wide and 200 - 199 = 1 high.
		assertEquals(300, sub.getWidth()); // x from 0, y from the last row, sizes to the edge
		assertEquals(1, sub.getHeight());
		// A scale of 2.0 leaves the 300-pixel width unchanged.
		assertEquals(300, Node.decode(ImageCutter.getThumbnailBytes(new ByteArrayInputStream(png), 2.0)).getWidth());
		BufferedImage boxed = Node.decode(ImageCutter.getThumbnailBytes(new ByteArrayInputStream(png), 1000, 100));
		// The 1000 by 100 box keeps the 3:2 ratio. The height of 100 is the limit, so the width
		// becomes 150.
		assertEquals(150, boxed.getWidth());
		assertEquals(100, boxed.getHeight());
	}

	@Test
	public void contrastFromAPath() throws Exception {
		File src = Node.write(new File(Node.tempDir("images"), "c.png"), Node.image(20, 10, "png"));
		Node.localConfig(); // contrast passes its bytes through the download speed limit
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageTransUtil.contrast(src.getPath(), 0.5f, out, "png", null);
		BufferedImage image = Node.decode(out.toByteArray());
		// Factor 0.5 turns the red 0xff into 0x7f (255 × 0.5 = 127.5, cut to 127). The pixel at x
		// = 19 is in the blue right half, so its blue channel is 0x7f.
		assertEquals(0x7f0000, image.getRGB(0, 0) & 0xffffff);
		assertEquals(0x00007f, image.getRGB(19, 0) & 0xffffff);
	}
}
