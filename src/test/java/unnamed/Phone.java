package unnamed;

import java.io.InputStream;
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
    private static boolean booted;
    final GameMIDlet midlet;
    final KeyState canvas;
    final GameScreen game;
    final Image screen;

    Phone() {
        boot();
        this.screen = Image.createImage(240, 320);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        this.midlet = new GameMIDlet();
        this.canvas = new KeyState(this.midlet);
        this.midlet.canvas = this.canvas;
        this.game = this.canvas.game;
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

            public boolean platformRequest(String url) {
                return false;
            }
        };
        new Common(context).initParams(new ArrayList(), new DeviceEntry("Large device", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
        booted = true;
    }

    /** One turn of the frame loop, painted onto screen. */
    Phone frame() {
        this.canvas.step();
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
        this.canvas.keyPressed(key);
        this.canvas.keyReleased(key);
        return frame();
    }

    Phone touch(int x, int y) {
        this.canvas.pointerPressed(x, y);
        this.canvas.pointerReleased(x, y);
        return frame();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
