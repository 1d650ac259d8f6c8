/*
 * Cuts rectangles out of images and makes scaled thumbnails. Results are either a file written in
 * the format named by its extension or JPEG bytes. The byte-returning cut methods check or clamp
 * the rectangle, take a subimage and pass it to jpegBytes. The thumbnail methods draw the source
 * onto a new RGB image of the target size and encode it as JPEG. Images are decoded with
 * ImageIO.read, which returns null for input no reader recognizes.
 */
package net.velnotia.httpfiletrans.util;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.velnotia.httpfiletrans.constant.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCutter
{
	 private static Logger log = LoggerFactory.getLogger(ImageCutter.class);
	 private ImageCutter()
	 {
		 
	 }
    /**
     * 从一张大图中剪切出一部分图像并且保存
     * 
     * @param image
     *            要处理的图像
     * @param bounds
     *            子图像的边界，如果子图像不在原图像的范围内，就剪切不了，返回剪切结果
     * @param subImageFile
     *            子图像的存放文件
     * @return 是否成功的剪切出子图并且保存好了
     * @throws IOException
     *             当出现 IO 错误时
     */
    public static boolean saveSubImage(BufferedImage image, Rectangle bounds, File subImageFile) throws IOException
    {
        // A rectangle reaching past any edge is refused, not clipped: a 100x100 image rejects
        // (50,50,60,10) because 50+60 exceeds 100.
        if (bounds.x < 0 || bounds.y < 0 || bounds.x + bounds.width > image.getWidth() || bounds.y + bounds.height > image.getHeight())
        {
            // 不在图像范围内时
            return false;
        }

        // 截取子图像
        BufferedImage subImage = image.getSubimage(bounds.x, bounds.y, bounds.width, bounds.height);

        // 拿到文件的扩展名
        String fileName = subImageFile.getName();
        // The text after the last dot names the ImageIO format, so "part.png" writes PNG; a name
        // without a dot uses the whole name. ImageIO.write returns false when no writer handles
        // that format.
        String formatName = fileName.substring(fileName.lastIndexOf('.') + 1);

        // 写入文件中
        return ImageIO.write(subImage, formatName, subImageFile);
    }
    
    public static byte[] saveSubImage(BufferedImage image, Rectangle subImageBounds) throws IOException {
        // Same bounds rule as the file variant, but a refused rectangle yields an empty array
        // instead of false.
        if ( subImageBounds.x < 0 || subImageBounds.y < 0
                || subImageBounds.x + subImageBounds.width > image.getWidth()
                || subImageBounds.y + subImageBounds.height > image.getHeight()) {
            // 不在图像范围内时
            return new byte[0];
        }

        BufferedImage subImage = image.getSubimage(subImageBounds.x, subImageBounds.y, subImageBounds.width,
                subImageBounds.height);
        return jpegBytes(subImage);
    }

    /**
     * JPEG holds no alpha channel, so the image is drawn onto an RGB one first.
     */
    private static byte[] jpegBytes(BufferedImage image) throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", byteOut);
        return byteOut.toByteArray();
    }
    

    public static void cut(String filePath, String savePath,String saveFilePath) 
    {
    	try
    	{
    		try (InputStream is = new FileInputStream(filePath)) {
    			BufferedImage image = ImageIO.read(is);			
    			int srcWidth = image.getWidth();
    			int srcHeight = image.getHeight();
    			// The cut starts at (100,100) and its size is capped to the rest of the image: an
    			// 800x600 source gives a 700x500 subimage.
    			int startX = 100;
    			int startY = 100;
    			int imageWidth = 30000;
    			int imageHeight = 30000;
    			imageWidth = (startX+imageWidth)>srcWidth?srcWidth-startX:imageWidth;
    			imageHeight = (startY+imageHeight)>srcHeight?srcHeight-startY:imageHeight;
    			File savePathFile = new File(savePath);
    			if(!savePathFile.exists()) savePathFile.mkdirs();
    			// The boolean result is ignored. Any exception, including one from a null image
    			// when the file cannot be decoded, is only logged.
    			saveSubImage(image, new Rectangle(startX,startY,imageWidth,imageHeight),
    					new File(savePath +File.separator +saveFilePath));
    		}
		}
		catch(Exception exp)
		{
			log.error(exp.getMessage(), exp);
			return;
		}
    }

    /*
     * 剪切
     * rec  剪切区域
     * bytes文件二进制
     * 
     */
    public static byte[] cutImageToBytes(Rectangle rec,byte[] imageBytes) throws IOException{
   	 // An empty array means the rectangle did not fit inside the decoded image.
   	 BufferedImage imag = ImageIO.read(new ByteArrayInputStream(imageBytes)); 
   	 return saveSubImage(imag, rec);
    }
    
    /*
     * 剪切
     * 返回固定的剪切区域
     * 
     */
    public static byte[] cutImageToBytes(byte[] imageBytes) throws IOException
    {
   	 BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes)); 
   	//分割
     	int startX = 830;
     	int startY = 715;
     	int imageWidth = 620;
     	int imageHeight = 360;
     	// The fixed rectangle needs a source at least 1450 wide (830+620) and 1075 high (715+360);
     	// a smaller image gives an empty array.
     	Rectangle rectangle = new Rectangle(startX,startY,imageWidth,imageHeight);
      return saveSubImage(img,rectangle);
    }
    
	/**
	 * 从源图片中截取一部分
	 */
	public static byte[] getSubimageBytes(InputStream srcImgStream, Rectangle bounds)
			throws IOException {
		BufferedImage srcImg = ImageIO.read(srcImgStream);
		int srcWidth = srcImg.getWidth();
		int srcHeight = srcImg.getHeight();
		// The caller's Rectangle is changed in place. Origins are moved inside the image and sizes
		// cut to fit, so on a 400x300 image (-5,10,1000,0) becomes (0,10,400,290).
		if (bounds.x < 0) {
			bounds.x = 0;
		} else if (bounds.x >= srcWidth) {
			bounds.x = srcWidth - 1;
		}
		if (bounds.y < 0) {
			bounds.y = 0;
		} else if (bounds.y >= srcHeight) {
			bounds.y = srcHeight - 1;
		}
		if (bounds.width < 1 || bounds.x + bounds.width > srcWidth) {
			bounds.width = srcWidth - bounds.x;
		}
		if (bounds.height < 1 || bounds.y + bounds.height > srcHeight) {
			bounds.height = srcHeight - bounds.y;
		}
		BufferedImage subImage = srcImg.getSubimage(bounds.x, bounds.y,
				bounds.width, bounds.height);

		return jpegBytes(subImage);
	}

	/**
	 * 按比例生成缩略图
	 */
	public static byte[] getThumbnailBytes(InputStream srcImgStream,
			double scale) throws IOException {
		double scales = scale;
		// A scale outside (Constant.SMALL, 1.0] falls back to 1.0, so this never enlarges: 0.25 on
		// a 1000x600 image gives 250x150.
		if (scale <= Constant.SMALL || scale > 1.0) {
			scales = 1.0;
		}
		BufferedImage srcImg = ImageIO.read(srcImgStream);
		int width = (int) Math.round(srcImg.getWidth() * scales);
		int height = (int) Math.round(srcImg.getHeight() * scales);
		// Rounding can give 0 for tiny images, and BufferedImage needs at least one pixel per
		// side.
		if (width < 1) {
			width = 1;
		}
		if (height < 1) {
			height = 1;
		}

		BufferedImage thumbnail = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		thumbnail.getGraphics().drawImage(srcImg, 0, 0, width, height, null);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "jpg", byteOut);
		return byteOut.toByteArray();
	}

	/**
	 * 生成一定大小的缩略图,缩略图将适应新的Width和height,若宽高和原图不一样，则保持原图比例选取宽高中较小的比例进行适配
	 */
	public static byte[] getThumbnailBytes(InputStream srcImgStream, int width,
			int height) throws IOException {
		BufferedImage srcImg = ImageIO.read(srcImgStream);
		int fitWidth = width;
		if (width < 1) {
			fitWidth = 1;
		}
		// Requested sizes are capped to the source, so the result is never larger than the
		// original.
		if (width > srcImg.getWidth()) {
			fitWidth = srcImg.getWidth();
		}
		int fitHeight = height;
		if (height < 1) {
			fitHeight = 1;
		}
		if (height > srcImg.getHeight()) {
			fitHeight = srcImg.getHeight();
		}

		int dWidth = fitWidth, dHeight = fitHeight;
		// Cross-multiplying compares the requested and source aspect ratios without division,
		// using the requested size before capping. For an 800x600 source and a 400x400 request,
		// the else branch sets height 400*600/800 = 300, giving 400x300. For a 1000x100 request,
		// the cap makes width 800, and the first branch sets width 100*800/600 = 133, giving
		// 133x100.
		if (width * srcImg.getHeight() > height * srcImg.getWidth()) {
			dWidth = dHeight * srcImg.getWidth() / srcImg.getHeight();
		} else {
			dHeight = dWidth * srcImg.getHeight() / srcImg.getWidth();
		}
		BufferedImage thumbnail = new BufferedImage(dWidth, dHeight,
				BufferedImage.TYPE_INT_RGB);
		thumbnail.getGraphics().drawImage(srcImg, 0, 0, dWidth, dHeight, null);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "jpg", byteOut);
		return byteOut.toByteArray();
	}    
}
