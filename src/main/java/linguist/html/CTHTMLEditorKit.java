package linguist.html;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * The HTML kit of the Memory pane: plain HTMLEditorKit, except that images load synchronously, so
 * a page is laid out at its final size at once and scrolling to a unit lands where it should.
 */
public class CTHTMLEditorKit extends HTMLEditorKit {

    private static final ViewFactory FACTORY = new HTMLFactory() {
        @Override
        public View create(Element elem) {
            View view = super.create(elem);
            if (view instanceof ImageView) {
                ((ImageView) view).setLoadsSynchronously(true);
            }
            return view;
        }
    };

    @Override
    public ViewFactory getViewFactory() {
        return FACTORY;
    }
}
