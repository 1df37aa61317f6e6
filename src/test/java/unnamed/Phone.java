package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The game on MicroEmulator's headless 240x320 device, stepped a frame at a time. */
class Phone {
    /**
     * MicroEmulator is set up once for the whole run; later Phones reuse it.
     */
    private static boolean booted;
    final GameMIDlet midlet;
    final KeyState canvas;
    final GameScreen game;
    final Image screen;

    Phone() {
        boot();
        this.screen = Image.createImage(240, 320);
        // The MIDlet is constructed on this thread, so the context is set on it first.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        this.midlet = new GameMIDlet();
        this.canvas = new KeyState(this.midlet);
        // The canvas is wired by hand, without startApp, and the game is taken from it.
        this.midlet.canvas = this.canvas;
        this.game = this.canvas.game;
        // A Phone starts with its first frame already run and painted.
        frame();
    }

    private static synchronized void boot() {
        if (booted) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return this.component;
            }

            public InputMethod getDeviceInputMethod() {
                return this.input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.display;
            }

            public FontManager getDeviceFontManager() {
                return this.fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // No URL is ever opened; every request reports false.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The suite's manifest gives the MIDlet its properties, as the start command does.
        Common common = new Common(context) {
            {
                try {
                    // The path is relative to the working directory and needs a built
                    // target/classes; a missing file fails the first Phone.
                    this.jad.read(new FileInputStream("target/classes/META-INF/MANIFEST.MF"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        common.initParams(new ArrayList(), new DeviceEntry("Large device", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
        booted = true;
    }

    /** One turn of the frame loop, painted onto screen. */
    Phone frame() {
        this.canvas.step();
        // Each frame is painted onto the off-screen image so ink can read its pixels.
        this.canvas.paint(this.screen.getGraphics());
        return this;
    }

    Phone frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
        return this;
    }

    /** Presses and releases a key, then runs a frame. */
    Phone press(int key) {
        // Unlike a hold, the key is up again before the frame runs.
        this.canvas.keyPressed(key);
        this.canvas.keyReleased(key);
        return frame();
    }

    Phone touch(int x, int y) {
        this.canvas.pointerPressed(x, y);
        this.canvas.pointerReleased(x, y);
        return frame();
    }

    /**
     * Plays from the splash to the first level, skipping the text and sub scenes on the way, and
     * lets the strike that the 5 of the menu queued run out.
     */
    Phone level() {
        press(49).press(53);
        // At most 200 frames, so a level that never starts ends the loop instead of hanging.
        for (int i = 0; i < 200 && this.game.sceneId != 10; i++) {
            if (this.game.sceneId == 11 || this.game.sceneId == 12) {
                press(-7);
            }
            frame();
        }
        return frames(8);
    }

    /** Runs frames until the scene is the one asked for, at most limit of them. */
    Phone until(int scene, int limit) {
        for (int i = 0; i < limit && this.game.sceneId != scene; i++) {
            frame();
        }
        return this;
    }

    Unit[] units() throws Exception {
        // Field.get returns the level's own array, so writing to its units changes the live ones.
        Field units = Level.class.getDeclaredField("units");
        units.setAccessible(true);
        return (Unit[]) units.get(this.game.stage);
    }

    /** How many pixels of the area differ from the colour of its top left corner. */
    int ink(int x, int y, int w, int h) {
        // rgb[0] is the corner pixel, so a uniform area counts 0, and a 24x12 area at most 287.
        int[] rgb = new int[w * h];
        this.screen.getRGB(rgb, 0, w, x, y, w, h);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] != rgb[0]) {
                count++;
            }
        }
        return count;
    }
}
