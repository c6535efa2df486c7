/*
 * Paints a split pane's divider as a flat colour and can overlay a breathing line, a travelling
 * sine wave and a small grip, all in black or white chosen against that colour. One 50 ms Swing
 * timer advances the breath level and wave phase and repaints the divider. setPulsing, setWaving
 * and installUI all go through updateTimer, which runs the timer only while an effect is on and
 * the UI is installed; uninstallUI stops it.
 */
package linguist.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane look whose divider is filled with one colour. Pulsing draws a breathing line along
 * the divider, waving a moving wave; a Swing timer runs while either is on.
 */
public class KodoSplitPaneUI extends BasicSplitPaneUI {

    private final boolean showGrip;
    private Color dividerColor = new Color(225, 225, 225);
    private boolean pulsing;
    private boolean waving;
    /**
     * Steps by 0.04 per tick, so one rise from 0 to 1 takes about 25 ticks, roughly 1.25 s.
     */
    private float breath = 0f; // 0..1..0
    private boolean breathingIn = true;
    private double wavePhase = 0;
    private final Timer timer;

    /**
     * @param showGrip draw a small handle in the middle of the divider
     */
    public KodoSplitPaneUI(boolean showGrip) {
        this.showGrip = showGrip;
        timer = new Timer(50, e -> {
            // Clamping at 0 and 1 flips the direction, so breath sweeps back and forth between the
            // ends.
            breath += breathingIn ? 0.04f : -0.04f;
            if (breath >= 1f) {
                breath = 1f;
                breathingIn = false;
            } else if (breath <= 0f) {
                breath = 0f;
                breathingIn = true;
            }
            // Since the wave is sin(x / 18 - phase), each tick shifts it 0.25 * 18 = 4.5 px
            // towards the far end.
            wavePhase += 0.25;
            // The divider exists only once installDefaults has run, so ticks and setters must
            // check it.
            if (divider != null) {
                divider.repaint();
            }
        });
    }

    public void setDividerColor(Color color) {
        dividerColor = color;
        if (divider != null) {
            divider.repaint();
        }
    }

    public void setPulsing(boolean pulsing) {
        this.pulsing = pulsing;
        updateTimer();
    }

    public void setWaving(boolean waving) {
        this.waving = waving;
        updateTimer();
    }

    private void updateTimer() {
        // splitPane is set only by installUI, so before that the timer stays off; installUI calls
        // this again to start it.
        if ((pulsing || waving) && splitPane != null) {
            timer.start();
        } else {
            timer.stop();
        }
        if (divider != null) {
            divider.repaint();
        }
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        updateTimer();
    }

    @Override
    public void uninstallUI(JComponent c) {
        timer.stop();
        super.uninstallUI(c);
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // An empty border that is not a UIResource keeps the look and feel's border away.
        divider.setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        return new BasicSplitPaneDivider(this) {
            @Override
            public void paint(Graphics g) {
                // The fill goes first so that super.paint draws the divider's children, such as
                // the one-touch buttons, on top.
                paintDivider((Graphics2D) g, getWidth(), getHeight());
                super.paint(g);
            }
        };
    }

    private void paintDivider(Graphics2D g, int w, int h) {
        g.setColor(dividerColor);
        g.fillRect(0, 0, w, h);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Work in divider coordinates along its length: for a vertical split the divider lies
        // horizontally.
        boolean horizontalBar = splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
        int length = horizontalBar ? w : h;
        int thickness = horizontalBar ? h : w;
        // A quarter turn plus a shift of the width maps length onto x and thickness onto y, so one
        // drawing path serves both orientations.
        if (!horizontalBar) {
            g2.rotate(Math.PI / 2);
            g2.translate(0, -w);
        }
        // Luma with integer weights summing to 1000; the default (225, 225, 225) gives 225, so
        // black is drawn on it.
        int grey = (dividerColor.getRed() * 299 + dividerColor.getGreen() * 587 + dividerColor.getBlue() * 114) / 1000;
        Color contrast = grey < 128 ? Color.WHITE : Color.BLACK;
        int mid = thickness / 2;
        if (pulsing) {
            // Alpha runs from 30 at breath 0 to 150 at breath 1.
            g2.setColor(withAlpha(contrast, Math.round(30 + breath * 120)));
            g2.setStroke(new BasicStroke(2f));
            g2.drawLine(0, mid, length, mid);
        }
        if (waving) {
            Path2D wave = new Path2D.Double();
            // For a thickness of 8, mid is 4 and amplitude 2, so the wave stays between y 2 and 6.
            double amplitude = thickness / 4.0;
            for (int x = 0; x <= length; x += 2) {
                double y = mid + amplitude * Math.sin(x / 18.0 - wavePhase);
                if (x == 0) {
                    wave.moveTo(x, y);
                } else {
                    wave.lineTo(x, y);
                }
            }
            g2.setColor(withAlpha(contrast, 110));
            g2.setStroke(new BasicStroke(1.5f));
            g2.draw(wave);
        }
        if (showGrip) {
            // For a length of 100, gw is 25, drawn from x 37 as a 4 px bar centred on mid.
            int gw = Math.min(40, length / 4);
            g2.setColor(withAlpha(contrast, 90));
            g2.fillRoundRect((length - gw) / 2, mid - 2, gw, 4, 4, 4);
        }
        // Disposing the copy keeps its rotation and stroke away from g, which super.paint still
        // uses.
        g2.dispose();
    }

    private static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}
