package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The title tune, played through MMAPI from a short MIDI sequence built here.
 */
public class Sound {
    /** 255 plays at full volume, 0 keeps every tune silent. */
    public static int volume = 255;
    private static Player playing;
    private static final byte[] notes = {64, 67, 69, 71, 69, 67, 64, 62, 64, 67, 71, 74, 72, 71, 69, 67};
    private Player player;

    /** loopCount: how many times start plays the tune, -1 for ever. */
    public Sound(int loopCount) {
        // A standard MIDI file: one track of quarter notes at 96 ticks each.
        byte[] midi = new byte[22 + 3 + notes.length * 8 + 4];
        // 14 bytes of MThd, then MTrk and its 4-byte length make the 22 header bytes. With 16
        // notes the file is 22 + 3 + 128 + 4 = 157 bytes.
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'};
        System.arraycopy(head, 0, midi, 0, head.length);
        // The track length excludes the 22 header bytes. Bytes 18 and 19 stay 0, which is enough
        // while it stays below 65536.
        int length = midi.length - 22;
        midi[20] = (byte) (length >> 8);
        midi[21] = (byte) length;
        int at = 22;
        midi[at++] = 0;
        midi[at++] = (byte) 0xC0;
        midi[at++] = 46;  // harp
        for (int i = 0; i < notes.length; i++) {
            // delta 0, note on, delta 96, note off
            byte[] note = {0, (byte) 0x90, notes[i], 100, 96, (byte) 0x80, notes[i], 0};
            // Delta 96 is one quarter note at the 96 ticks per quarter note set in the header.
            System.arraycopy(note, 0, midi, at, note.length);
            at += note.length;
        }
        // The end-of-track meta event.
        midi[at++] = 0;
        midi[at++] = (byte) 0xFF;
        midi[at++] = 0x2F;
        midi[at] = 0;
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loopCount);
        } catch (Exception e) {
            // On any failure start does nothing.
            this.player = null;
        }
    }

    public void start() {
        if (volume == 0 || this.player == null) {
            return;
        }
        // Stops whichever Sound is playing, so only one tune plays at a time.
        stop();
        try {
            this.player.setMediaTime(0);
            this.player.start();
            playing = this.player;
        } catch (Exception e) {
        }
    }

    public static void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }
}
