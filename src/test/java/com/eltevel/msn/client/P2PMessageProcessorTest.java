/*
 * Tests the paging of P2P data into pieces, and the display-picture formatter. pages drives a
 * P2PMessageProcessor from init to its last page and records the offset and length of each piece.
 * The picture test draws a wide image, formats it, and decodes the PNG to check its size and which
 * part of the image survived.
 */
package com.eltevel.msn.client;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class P2PMessageProcessorTest {
	/**
	 * Returns a flat list of offset and length pairs, one pair per piece, ending with the piece
	 * for which isDataEnd is true.
	 */
	private List<Integer> pages(long length) {
		P2PMessageProcessor p = new P2PMessageProcessor();
		p.setMyP2PDataLength(length);
		p.init();
		List<Integer> sizes = new ArrayList<Integer>();
		while (true) {
			sizes.add(p.getOffset());
			sizes.add(p.getPieceDataLength());
			if (p.isDataEnd()) {
				return sizes;
			}
			p.incP2PDataPage();
		}
	}

	@Test
	public void pagesTheDataIntoPiecesOf1202() {
		// For 2500 bytes, the pieces start at 0 and 1202 with 1202 bytes each, then at 2404 with
		// 2500 - 2404 = 96 bytes. For 2404 bytes, two full pieces end the data and no empty third
		// piece follows.
		assertEquals(Arrays.asList(0, 1202, 1202, 1202, 2404, 96), pages(2500));
		assertEquals(Arrays.asList(0, 1202, 1202, 1202), pages(2404));
	}

	@Test
	public void formatsADisplayPictureAs96SquarePng() throws Exception {
		BufferedImage wide = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				// Red in the outer 50 columns on each side, blue in the centre 100 by 100 square.
				wide.setRGB(x, y, (x < 50 || x >= 150 ? Color.RED : Color.BLUE).getRGB());
			}
		}
		PhotoFormatter f = new PhotoFormatter();
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(f.getPNGBytes(f.resize(wide))));
		assertEquals(96, png.getWidth());
		assertEquals(96, png.getHeight());
		// the centre square is kept; the red sides are cropped away
		assertEquals(Color.BLUE.getRGB(), png.getRGB(1, 48));
		// Columns 1 and 94 lie next to both edges of the 96-pixel result, so any kept red would
		// show there.
		assertEquals(Color.BLUE.getRGB(), png.getRGB(94, 48));

		File notAnImage = File.createTempFile("photo", ".png");
		notAnImage.deleteOnExit();
		Files.write(notAnImage.toPath(), "not an image".getBytes("UTF-8"));
		try {
			f.resize(notAnImage);
			fail("a file no reader decodes is refused");
		} catch (IOException e) {
			// The IOException must name the file that could not be read.
			assertTrue(e.getMessage(), e.getMessage().contains(notAnImage.getName()));
		}
	}
}
