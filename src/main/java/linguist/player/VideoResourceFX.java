package linguist.player;

import java.awt.BorderLayout;
import java.io.File;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.embed.swing.JFXPanel;
import javax.swing.JPanel;

import linguist.DefaultResource;
import linguist.MainView;

/**
 * A video (or sound) file played by JavaFX in a tab. It starts playing when shown; a click on
 * the picture pauses or resumes it.
 */
public class VideoResourceFX extends DefaultResource {

    private final File file;
    private final JFXPanel fxPanel;
    // Used on the JavaFX thread only.
    private MediaPlayer player;

    /**
     * name is the tab's title; null takes the file's name.
     */
    public VideoResourceFX(File file, String name) {
        this.file = file;
        this.name = name != null ? name : file.getName();
        fxPanel = new JFXPanel();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(fxPanel, BorderLayout.CENTER);
        view = panel;
    }

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        onEventThread(() -> topui.getTabView().addTab(name, view, true));
        Platform.runLater(() -> {
            player = new MediaPlayer(new Media(file.toURI().toString()));
            MediaView mediaView = new MediaView(player);
            Scene scene = new Scene(new Group(mediaView));
            mediaView.fitWidthProperty().bind(scene.widthProperty());
            mediaView.fitHeightProperty().bind(scene.heightProperty());
            mediaView.setPreserveRatio(true);
            mediaView.setOnMouseClicked(e -> {
                if (player.getStatus() == MediaPlayer.Status.PLAYING) {
                    player.pause();
                } else {
                    player.play();
                }
            });
            fxPanel.setScene(scene);
            player.setAutoPlay(true);
        });
    }

    @Override
    public void closeResource() {
        Platform.runLater(() -> {
            if (player != null) {
                player.dispose();
            }
        });
        super.closeResource();
    }
}
