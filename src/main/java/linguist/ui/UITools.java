package linguist.ui;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class UITools {

    /**
     * True when the platform's menu shortcut key (Ctrl, or Command on macOS) is held.
     */
    public static boolean isShortcutDown(MouseEvent e) {
        return (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
    }

    /**
     * Lays out the first rows * cols components of a SpringLayout container as a grid: each
     * column as wide as its widest cell, each row as tall as its tallest cell, starting at
     * (initialX, initialY) with xPad and yPad between cells. The container is sized to fit.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, cell(layout, parent, r, c, cols).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cons = cell(layout, parent, r, c, cols);
                cons.setX(x);
                cons.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }
        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, cell(layout, parent, r, c, cols).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cons = cell(layout, parent, r, c, cols);
                cons.setY(y);
                cons.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    private static SpringLayout.Constraints cell(SpringLayout layout, Container parent, int row, int col, int cols) {
        return layout.getConstraints(parent.getComponent(row * cols + col));
    }
}
