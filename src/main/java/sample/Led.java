package sample;

import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * Round lamp for an ignition state: lit in its colour when on, dark when off. It fills its
 * pref size, which the Controller takes from the pane it is added to.
 */
public class Led extends Region {
    /**
     * The dark fill is the same colour darkened three times, so lit and dark differ only in shade.
     */
    private final Circle lamp = new Circle();
    private Color ledColor = Color.GREEN;
    private boolean bOn = false;

    public Led() {
        lamp.setStroke(Color.DIMGRAY);
        getChildren().add(lamp);
        draw();
    }

    public void setLedColor(Color color) {
        ledColor = color;
        draw();
    }

    public void setOn(boolean on) {
        bOn = on;
        draw();
    }

    private void draw() {
        lamp.setFill(bOn ? ledColor : ledColor.darker().darker().darker());
    }

    @Override
    protected void layoutChildren() {
        lamp.setCenterX(getWidth() / 2);
        lamp.setCenterY(getHeight() / 2);
        // Half the shorter side less 1 keeps the stroke inside the region; a 40 by 30 region gives
        // 14. Before the first layout both sides are 0, clamped to radius 0.
        lamp.setRadius(Math.max(0, Math.min(getWidth(), getHeight()) / 2 - 1));
    }
}
