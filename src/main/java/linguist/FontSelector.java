package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import linguist.ai.AIResource;
import linguist.ui.HTMLFormat;

/**
 * Chooses the font of the Memory pane (name, style, size) and applies it on OK.
 */
public class FontSelector extends JDialog {

    // The Learn text slider accepts only sizes from 12 to 48.
    private static final int MIN_SIZE = 12;
    private static final int MAX_SIZE = 48;

    private final MainView mainView;
    private final JComboBox<String> nameBox;
    private final JComboBox<String> styleBox;
    private final JSpinner sizeSpinner;

    /**
     * @param target the pane to set; the Memory pane is the only one (the View menu passes -1)
     */
    public FontSelector(MainView parent, String title, int target) {
        super(parent, title, true);
        this.mainView = parent;
        nameBox = new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        nameBox.setSelectedItem(AppPreferences.tfontname);
        // Indexes equal Font.PLAIN, BOLD, ITALIC and BOLD | ITALIC.
        styleBox = new JComboBox<>(new String[]{"Plain", "Bold", "Italic", "Bold Italic"});
        styleBox.setSelectedIndex(AppPreferences.tfontstyle & (Font.BOLD | Font.ITALIC));
        int size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, AppPreferences.tfontsize));
        sizeSpinner = new JSpinner(new SpinnerNumberModel(size, MIN_SIZE, MAX_SIZE, 1));

        JPanel fields = new JPanel(new GridLayout(3, 2, 8, 8));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        fields.add(new JLabel("Font:"));
        fields.add(nameBox);
        fields.add(new JLabel("Style:"));
        fields.add(styleBox);
        fields.add(new JLabel("Size:"));
        fields.add(sizeSpinner);

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            apply();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    private void apply() {
        AppPreferences.tfontname = (String) nameBox.getSelectedItem();
        AppPreferences.tfontstyle = styleBox.getSelectedIndex();
        AppPreferences.tfontsize = (Integer) sizeSpinner.getValue();
        // The Memory page takes its font from the styles; the pane font serves plain text.
        HTMLFormat.setStyles();
        ProjectView pv = mainView.getProjectView();
        pv.getProjectPane().setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
        AIResource gpt = mainView.getResourceView().getAIResource();
        if (gpt != null) {
            gpt.setStyle();
        }
        Project project = pv.getProject();
        if (project != null && !AppPreferences.testMode) {
            project.refreshView();
        }
    }
}
