/*
 * Checks ImageEncoder.writeImage by encoding drawn images to bytes, decoding them with ImageIO,
 * and comparing size and sample pixels. One test covers PNG and GIF from a red square on white.
 * The other turns on run-length coding for a BMP whose pixels alternate colour along each row.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The image encoder job: a drawn image comes out as image file bytes that read back the same.
 */
class ImageEncoderJobTest
{
    @Test
    void drawnImageIsWrittenAsPngAndGifBytes() throws Exception
    {
        BufferedImage drawing = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = drawing.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 20);
        g.setColor(Color.RED);
        // The red square covers x 10 to 19 and y 5 to 14, so (15, 10) is red and (2, 2) is white.
        g.fillRect(10, 5, 10, 10);
        g.dispose();

        for (String format : new String[] { "png", "gif" }) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ImageEncoder().writeImage(bytes, drawing, format);
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
            // The format is passed as the assertion message, so a failure names which of the two
            // formats broke.
            assertEquals(40, read.getWidth(), format);
            assertEquals(20, read.getHeight(), format);
            assertEquals(Color.RED.getRGB(), read.getRGB(15, 10), format);
            assertEquals(Color.WHITE.getRGB(), read.getRGB(2, 2), format);
        }
    }

    /** A run-length BMP whose rows hold 256 pixels, each unlike the one before, reads back whole. */
    @Test
    void rowOf256ChangingPixelsIsWrittenAsRleBmp() throws Exception
    {
        BufferedImage drawing = new BufferedImage(256, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++)
            for (int y = 0; y < 2; y++)
                drawing.setRGB(x, y, (x % 2 == 0 ? Color.RED : Color.WHITE).getRGB());
        ImageEncoder encoder = new ImageEncoder();
        encoder.setRLE(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        encoder.writeImage(bytes, drawing, "bmp");
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        // x 254 is even, so red; 255 is odd, so white. Checking both rows shows the last pixel of
        // each row comes back.
        assertEquals(Color.RED.getRGB(), read.getRGB(254, 0));
        assertEquals(Color.WHITE.getRGB(), read.getRGB(255, 0));
        assertEquals(Color.WHITE.getRGB(), read.getRGB(255, 1));
    }
}
