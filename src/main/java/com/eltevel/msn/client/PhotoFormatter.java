/*
 * Turns a picture into a 96x96 thumbnail and encodes it as PNG bytes. The file-based resize
 * decodes the file and hands off to the Image-based resize. That method scales the shorter side to
 * 96 and centres the longer side so its excess is cropped equally from both ends.
 */
package com.eltevel.msn.client;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PhotoFormatter {
	public static final int RESIZE_WIDTH = 96;
	public static final int RESIZE_HEIGHT = 96;

	public byte[] getPNGBytes(BufferedImage image) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "PNG", bos);
		bos.close();
		return bos.toByteArray();
	}

	public BufferedImage resize(Image image) throws IOException {
		// resize to 96x96
		BufferedImage newImage = new BufferedImage(RESIZE_WIDTH, RESIZE_HEIGHT,
				BufferedImage.TYPE_INT_RGB);
		// The target is a zero-filled RGB buffer with no alpha, so transparent source pixels come
		// out black.
		Graphics2D graphics = newImage.createGraphics();
		if (image.getWidth(null) > image.getHeight(null)) {
			float scale = (float) RESIZE_HEIGHT
					/ (float) image.getHeight(null);
			// The half-difference is integer division before scaling. For 200x100, scale is 0.96
			// and cw is 48, so the image is drawn 192 wide at x=-48, cropping 48 pixels off each
			// side.
			float cw = ((image.getWidth(null) - image.getHeight(null)) / 2)
					* scale;
			graphics.drawImage(image, (int) -cw, 0,
					(int) (RESIZE_WIDTH + 2 * cw), RESIZE_HEIGHT, null);
		} else if (image.getWidth(null) < image.getHeight(null)) {
			float scale = (float) RESIZE_WIDTH / (float) image.getWidth(null);
			float ch = ((image.getHeight(null) - image.getWidth(null)) / 2)
					* scale;
			graphics.drawImage(image, 0, (int) -ch,
					RESIZE_WIDTH, (int) (RESIZE_HEIGHT + 2 * ch), null);
		} else {
			// Square sources are scaled directly with no cropping.
			graphics.drawImage(image, 0, 0, RESIZE_WIDTH, RESIZE_HEIGHT,
					null);
		}
		graphics.dispose();
		return newImage;
	}

	// resize image to RESIZE_WIDTH * RESIZE_HEIGHT
	public BufferedImage resize(File selectedFile) throws IOException {
		// ImageIO.read returns null when no reader fits the file.
		Image image = ImageIO.read(selectedFile);
		if (image == null) {
			throw new IOException("no image reader can read " + selectedFile);
		}
		return resize(image);
	}
}
