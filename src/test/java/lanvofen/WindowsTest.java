/*
 * Opens the program's dialog windows for real, drives them by clicking buttons and setting
 * spinners found in their component trees, then checks what they report. The whole class is
 * skipped, not failed, when the JVM has no display.
 */
package lanvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 6 and 7: the windows, driven through their component trees. They need a display.
 */
public class WindowsTest {

    @BeforeClass
    public static void needsADisplay() {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    }

    /** @return the components of this type under root, from the top of the window down */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        // Walks the tree depth first, so components inside nested panels are found too.
        List<T> found = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        // getLocationOnScreen needs the window on screen, which is why each test calls setVisible
        // first; the sort is stable, so components on one row keep their tree order.
        found.sort(Comparator.comparingInt(c -> c.getLocationOnScreen().y));
        return found;
    }

    private static AbstractButton button(Container root, String text) {
        // Matches the exact label text; get fails the test with NoSuchElementException if no
        // button carries it.
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    @Test
    public void advancedSettingsGiveTheCustomValues() {
        SettingsAdvanced advanced = new SettingsAdvanced(null, false);
        advanced.setVisible(true);
        button(advanced, "Use custom spatial resolution").doClick();
        button(advanced, "Use custom streching window").doClick();
        // By their top-down order, spinners 0 to 2 are taken as the x, y and z deltas, and 3 and 4
        // as the window minimum and maximum.
        List<JSpinner> spinners = find(advanced, JSpinner.class);
        spinners.get(0).setValue(0.5f);
        spinners.get(1).setValue(0.75f);
        spinners.get(2).setValue(2.5f);
        spinners.get(3).setValue(100);
        spinners.get(4).setValue(4000);
        button(advanced, "Go").doClick();

        assertFalse(advanced.wasCancelled());
        assertTrue(advanced.isCustomResolution());
        assertEquals(0.5f, advanced.getCustomDeltaX(), 0);
        assertEquals(0.75f, advanced.getCustomDeltaY(), 0);
        assertEquals(2.5f, advanced.getCustomDeltaZ(), 0);
        assertTrue(advanced.isCustomStrechingWindow());
        assertEquals(100, advanced.getCustomStrechingMin());
        assertEquals(4000, advanced.getCustomStrechingMax());

        // A second dialog in which the window is switched on but its spinners are left alone.
        SettingsAdvanced untouched = new SettingsAdvanced(null, false);
        untouched.setVisible(true);
        button(untouched, "Use custom streching window").doClick();
        button(untouched, "Go").doClick();

        assertFalse(untouched.isCustomResolution());
        assertTrue(untouched.isCustomStrechingWindow());
        // The untouched spinners give a window of 0 to 65536.
        assertEquals(0, untouched.getCustomStrechingMin());
        assertEquals(65536, untouched.getCustomStrechingMax());
    }

    @Test
    public void metadataOnlyGreysOutForce8Bits() {
        Settings settings = new Settings(null, false);
        settings.setVisible(true);
        AbstractButton force8Bits = button(settings, "Force 8 bits conversion");

        button(settings, "Extract metadata only").doClick();
        assertFalse(force8Bits.isEnabled());
        button(settings, "Extract metadata only").doClick();
        assertTrue(force8Bits.isEnabled());
        settings.dispose();
    }

    @Test
    public void progressionShowsBothFractions() {
        Progression progression = new Progression();
        progression.setVisible(true);
        progression.setProgress(0.5, 0.25);

        List<JProgressBar> bars = find(progression, JProgressBar.class);
        // The bars show the fractions as whole numbers out of 100: 0.5 gives 50 and 0.25 gives 25.
        assertEquals(50, bars.get(0).getValue());
        assertEquals(25, bars.get(1).getValue());
        // Once finished, the close button closes the window without asking.
        progression.setComplete();
        // WINDOW_CLOSING stands for the close button; after setComplete it disposes the window at
        // once, so it is no longer displayable.
        progression.dispatchEvent(new WindowEvent(progression, WindowEvent.WINDOW_CLOSING));
        assertFalse(progression.isDisplayable());
    }
}
