/*
 * Base for the wheel layouts: it holds the settings and the list of circles that layout() fills,
 * and sizes each ring. setSettings empties pickers, so the next layout() rebuilds from index 0.
 */
package colorpicker.wheel;

import java.util.ArrayList;
import java.util.List;

import com.flask.colorpicker.ColorCircle;

public abstract class WheelLayout {

    protected WheelSettings settings;

    protected List<ColorCircle> pickers = new ArrayList<>();


    // number of circles of the given size that fit on a ring at the given distance
    protected int computeLayerCount(float distance, float inner) {
        // At distance 0 the ratio is infinite and asin gives NaN, which casts to 0, so the centre
        // ring falls back to 1 circle. The same happens whenever inner exceeds distance.
        double layerAngle = Math.asin(inner / distance);
        int layers = (int) (3.063052912151454 / layerAngle + 0.5);

        return Math.max(1, layers);
    }


    public abstract void layout();


    public List<ColorCircle> getPickers() {
        return pickers;
    }

    /**
     * Default settings are created lazily with every field zero or null, so a canvas must be set
     * before layout() runs.
     */
    public WheelSettings getSettings() {
        if (settings == null) {
            settings = new WheelSettings();
        }
        return settings;
    }

    public void setSettings(WheelSettings settings) {
        this.settings = settings;
        pickers.clear();
    }

}
