/*
 * Rotates an image file in place and writes contrast-adjusted images to a stream. rotate keeps an
 * untouched copy beside the file and always works from that copy. Repeated calls therefore do not
 * stack rotations or compression loss, and the angle is measured from the original. contrast
 * decodes the whole image, scales its colours, encodes the result into memory and then copies the
 * bytes to the caller's stream through DownloadMethod.copy.
 */
package net.velnotia.httpfiletrans.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RescaleOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.io.FileOperator;
import net.velnotia.httpfiletrans.service.DownloadMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageTransUtil {
	private static Logger logger = LoggerFactory.getLogger(ImageTransUtil.class);
	private ImageTransUtil(){
		
	}
	/**
	 * 图片旋转
	 * @param srcImgPath
	 * @param angle
	 * @param bgcolor
	 * @throws IOException
	 */
	public static void rotate(String srcImgPath, int angle, Color bgcolor) throws IOException {
		// The copy is made only on the first call; later calls rotate that copy, not the current
		// file.
		File ori = new File(srcImgPath + ".ori.jpg");
		if(!ori.exists()) 
			new FileOperator(srcImgPath).copyFileTo(ori.getPath(), false);
		Color bgColor = bgcolor;
		if( bgColor == null) bgColor = Color.WHITE;
		int srcWidth = 0;
		int srcHeight = 0;
		int w = 0;
		int h = 0;
		int x = 0;
		int y = 0;
		try (InputStream in = new FileInputStream(ori);
			OutputStream out = new FileOutputStream(srcImgPath);) {

			BufferedImage image = ImageIO.read(in);
			in.close();
			srcWidth = image.getWidth();
			srcHeight = image.getHeight();
			double ang;
			// Normalizes the angle to [0,360): -90 becomes 270.
			double angle1 = angle % 360.0;
			if (angle1 < 0.0) {
				angle1 = angle1 + 360.0;
			}
			ang = Math.toRadians(angle1);
			// Right angles keep or swap the sides exactly. Other angles use the bounding box of
			// the turned rectangle: 100x50 at 45 degrees gives about 106x106.
			if (angle1 == 180 || angle1 == 0) {
				w = srcWidth;
				h = srcHeight;
			} else if (angle1 == 90 || angle1 == 270) {
				w = srcHeight;
				h = srcWidth;
			} else {
				w = (int) (srcWidth * Math.abs(Math.cos(ang)) + srcHeight * Math.abs(Math.sin(ang)));
				h = (int) (srcWidth * Math.abs(Math.sin(ang)) + srcHeight * Math.abs(Math.cos(ang)));
			}
			// Offsets that centre the source on the new canvas: 100x50 at 90 degrees gives a
			// 50x100 canvas with x = -25 and y = 25.
			x = w / 2 - srcWidth / 2;
			y = h / 2 - srcHeight / 2;

			BufferedImage rotatedImage = new BufferedImage(w, h,
					image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType());
			Graphics2D gs = (Graphics2D) rotatedImage.getGraphics();
			if (bgColor == null) {
				rotatedImage = gs.getDeviceConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
			} else {
				gs.setColor(bgColor);
				gs.fillRect(0, 0, w, h);
			}

			AffineTransform at = new AffineTransform();
			// The translation centres the source, and the rotation turns it about the canvas
			// centre. Canvas areas the turned source does not cover keep the background fill.
			at.rotate(ang, w / 2.0, h / 2.0);
			at.translate(x, y);
			AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
			op.filter(image, rotatedImage);
			image = rotatedImage;

			// 保存图片到指定的路径
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ImageOutputStream imageOut = ImageIO.createImageOutputStream(byteOut);
			String name = ori.getName();
			// The format is the text after the last dot of the copy's name, which ends in
			// ".ori.jpg", so the result is encoded as JPEG.
			ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), imageOut);

			InputStream inputStream = new ByteArrayInputStream(byteOut.toByteArray());
			DownloadMethod.copy(out, inputStream, Constant.K64, 1024 * 1024,false);// 不应该关闭输出流
			imageOut.close();
		}
	}

	/**
	 * 调整图片的对比度
	 * 
	 * @param srcImgPath
	 * @param contrast
	 * @param out
	 * @param format
	 * @param response
	 * @throws IOException
	 */
	public static void contrast(String srcImgPath, Float contrast, OutputStream out, String format,
			HttpServletResponse response) throws IOException {
		File srcImgFile = new File(srcImgPath);
		try (InputStream in = new FileInputStream(srcImgFile);) {
			contrast(in, contrast, out, format, response);
		}
	}

	/**
	 * 调整图片的对比度
	 * 
	 * @param in
	 * @param contrast
	 * @param out
	 * @param format
	 * @param response
	 * @throws IOException
	 */
	public static void contrast(InputStream in, Float contrast, OutputStream out, String format,
			HttpServletResponse response) throws IOException {

		long t0 = System.currentTimeMillis();
		BufferedImage bufImg = ImageIO.read(in);
		// One factor multiplies every colour component with no offset, and results are clipped to
		// the channel range: 1.5 turns 100 into 150 and 200 into 255.
		BufferedImageOp rescaleOp = new RescaleOp(contrast, 0, null);
		BufferedImage d = new BufferedImage(bufImg.getWidth(), bufImg.getHeight(), BufferedImage.TYPE_INT_RGB);
		rescaleOp.filter(bufImg, d);

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// Encoding into memory first gives the exact length for Content-Length before any body
		// bytes are written.
		ImageIO.write(d, format, byteOut);
		byte[] buf = byteOut.toByteArray();
		byteOut.close();
		// response may be null when the caller only wants the bytes written to out.
		if (response != null) {
			response.setHeader("Content-Length", Integer.toString(buf.length));
		}
		try (InputStream bin = new ByteArrayInputStream(buf);) {
			DownloadMethod.copy(out, bin, Constant.K64, 1024 * 1024,true);
		}

		logger.info(System.currentTimeMillis() - t0 + "毫秒");
	}
	
}
