package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.designer.OnScreen;
import com.mirafen.paint.IntRect;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Probe. */
class ControlViewJobTest
{
    private JFrame frame;

    @AfterEach
    void close() throws Exception
    {
        if (frame != null)
            SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void probe() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = new View((com.mirafen.ss.Book) null, null);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(view);
            frame.setSize(640, 440);
            frame.setVisible(true);
        });
        OnScreen.run(() -> {
            GRObject text = view.addObject(GRObject.eText, 1, 1, 4, 4);
            System.out.println("text type " + text.getType() + " " + text.getShapeImpl().getClass());
            text.setText("Hello");
            System.out.println("text " + text.getText());
            GRObject button = view.addObject(GRObject.eButton, 1, 6, 3, 8);
            System.out.println("button type " + button.getType() + " " + button.getShapeImpl().getClass());
            try { button.setText("Go"); System.out.println("button text ok"); } catch (Exception e) { System.out.println("button text " + e); }
            try { GRObject l = view.addObject(GRObject.eListBox, 5, 1, 7, 5); System.out.println("list " + l.getType()); } catch (Throwable e) { System.out.println("list " + e); }
            BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            view.paint(g);
            javax.imageio.ImageIO.write(image, "png", new java.io.File("/tmp/h21/probe.png"));
        });
    }
}
