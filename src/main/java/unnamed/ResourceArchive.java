/*
 * Reads a packed classpath resource made of one unsigned count byte, one int offset per entry, and
 * then the entry data. Entries below startEntry are copied into a memory buffer and decoded into
 * images on demand, optionally with a palette patched in and through a small use-counted cache.
 * Later entries are consumed from the open stream by readImage, getStream and entrySize, which
 * share the currentEntry cursor, or reached directly with openEntry. Sequential reads must follow
 * entry order, because each one moves the cursor by one.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive {
    private char archivePrefix;
    public int entryCount;
    /**
     * Entries below this index are held in data; entries from it on are read from the stream.
     */
    private int startEntry;
    private byte[] data;
    /**
     * Offsets count from the end of the header, so they index both the buffer and the data that
     * follows the header.
     */
    private int[] offsets;
    public Image currentImage;
    private DataInputStream stream;
    /**
     * Entry that the next sequential read belongs to; readImage and getStream each move it forward
     * by one.
     */
    private int currentEntry;
    private int cacheSize;
    private Image[] imageCache;
    /**
     * Slot keys are entry numbers, with -1 marking a free slot; cacheParams holds the palette
     * index each image was built with.
     */
    private short[] cacheKeys;
    private byte[] cacheUses;
    private byte[] cacheParams;
    private int cacheNext;

    /**
     * Reads the header from the resource "/" + prefix, buffers the entries below start, and sets
     * the cursor to start. The stream stays open at that entry, and any read failure is ignored.
     */
    public ResourceArchive(char prefix, int start, int cacheSize) {
        this.entryCount = 0;
        this.startEntry = 0;
        this.cacheSize = 128;
        this.cacheNext = 0;
        this.archivePrefix = prefix;
        this.startEntry = start;
        this.currentEntry = 0;
        try {
            this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.archivePrefix));
            this.entryCount = this.stream.readUnsignedByte();
            this.offsets = new int[this.entryCount];
            for (int i = 0; i < this.entryCount; i++) {
                this.offsets[i] = this.stream.readInt();
            }
        } catch (Exception e) {
        }
        this.cacheSize = cacheSize;
        loadEntryData();
        this.currentEntry = start;
    }

    private void loadEntryData() {
        if (this.startEntry <= 0) {
            return;
        }
        try {
            // The stream sits right after the header, so offsets[startEntry] bytes cover exactly
            // entries 0..startEntry-1.
            this.data = new byte[this.offsets[this.startEntry]];
            this.stream.readFully(this.data);
        } catch (Exception e) {
        }
        if (this.cacheSize > 0) {
            this.imageCache = new Image[this.cacheSize];
            this.cacheKeys = new short[this.cacheSize];
            this.cacheUses = new byte[this.cacheSize];
            this.cacheParams = new byte[this.cacheSize];
            clearCache();
        }
    }

    /**
     * Reopens the resource and skips to the entry: with 10 entries and offsets[5] = 300, the skip
     * is 1 + 40 + 300 = 341 bytes. On failure the stream is closed but still returned.
     */
    public DataInputStream openEntry(int entry) {
        closeStream(this.stream);
        try {
            this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.archivePrefix));
            // skip the header: count byte plus one int offset per entry
            this.stream.skipBytes(1 + (this.entryCount << 2) + this.offsets[entry]);
        } catch (Exception e) {
            closeStream(this.stream);
        }
        this.currentEntry = entry;
        return this.stream;
    }

    public void close() {
        closeStream(this.stream);
        this.stream = null;
    }

    public static void closeStream(DataInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        stream = null;
    }

    /**
     * Moves the cursor past the entry the caller is about to read, so the caller must read exactly
     * that entry from the returned stream.
     */
    public DataInputStream getStream() {
        this.currentEntry++;
        return this.stream;
    }

    /**
     * Entry size is the gap to the next offset. The cursor advances even when decoding fails and
     * null is returned.
     */
    public Image readImage() {
        Image image = null;
        try {
            byte[] buf = new byte[this.offsets[this.currentEntry + 1] - this.offsets[this.currentEntry]];
            this.stream.readFully(buf);
            image = Image.createImage(buf, 0, buf.length);
            buf = null;
        } catch (Exception e) {
        }
        this.currentEntry++;
        return image;
    }

    public int entrySize() {
        return this.offsets[this.currentEntry + 1] - this.offsets[this.currentEntry];
    }

    private Image getCachedImage(int entry, byte[] palettes, int paletteIndex) {
        if (this.cacheSize > 0) {
            for (int i = 0; i < this.cacheSize; i++) {
                // When palettes is null, any cached image of the entry matches, whatever palette
                // it was built with.
                if (this.cacheKeys[i] == entry && (palettes == null || this.cacheParams[i] == paletteIndex)) {
                    this.cacheUses[i]++;
                    return this.imageCache[i];
                }
            }
            // take a free slot, otherwise the least used one
            int minUse = 99999;
            int cacheSlot = 0;
            int index = 0;
            int slot = this.cacheNext;
            while (true) {
                if (index >= this.cacheSize) {
                    break;
                }
                if (slot >= this.cacheSize) {
                    slot = 0;
                }
                if (this.cacheKeys[slot] == -1) {
                    cacheSlot = slot;
                    break;
                }
                if (this.cacheUses[slot] < minUse) {
                    minUse = this.cacheUses[slot];
                    cacheSlot = slot;
                }
                index++;
                slot++;
            }
            this.imageCache[cacheSlot] = buildImage(entry, palettes, paletteIndex);
            this.cacheUses[cacheSlot] = 1;
            this.cacheKeys[cacheSlot] = (short) entry;
            this.cacheParams[cacheSlot] = (byte) paletteIndex;
            return this.imageCache[cacheSlot];
        }
        return buildImage(entry, palettes, paletteIndex);
    }

    /**
     * Marks every slot free and drops currentImage.
     */
    public void clearCache() {
        this.currentImage = null;
        for (int i = 0; i < this.cacheSize; i++) {
            this.cacheKeys[i] = -1;
            this.cacheUses[i] = 0;
            this.imageCache[i] = null;
            this.cacheParams[i] = -1;
        }
    }

    public void loadImage(int entry) {
        this.currentImage = null;
        this.currentImage = getCachedImage(entry, null, -1);
    }

    public void loadPalettedImage(int entry, byte[] palettes, int paletteIndex) {
        this.currentImage = null;
        this.currentImage = getCachedImage(entry, palettes, paletteIndex);
    }

    public Image getEntryImage(int index) {
        Image image = null;
        try {
            int offset = this.offsets[index];
            int length = this.offsets[index + 1] - this.offsets[index];
            if (length == 0) {
                return null;
            }
            image = Image.createImage(this.data, offset, length);
        } catch (Exception e) {
        }
        return image;
    }

    public Image buildImage(int entry, byte[] palettes, int paletteIndex) {
        Image image = null;
        try {
            int offset = this.offsets[entry];
            int length = this.offsets[entry + 1] - this.offsets[entry];
            if (length == 0) {
                return null;
            }
            if (palettes != null) {
                // patch the chosen palette into the image data before decoding
                int paletteSize = (palettes[0] * 3) + 4;
                System.arraycopy(palettes, (paletteIndex * paletteSize) + 1, this.data, offset + 41, paletteSize);
            }
            image = Image.createImage(this.data, offset, length);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Returns 0 for streamed entries; for buffered ones it returns the unsigned byte at offset 23
     * of the entry.
     */
    public int getImageHeight(int index) {
        if (index >= this.startEntry) {
            return 0;
        }
        int offset = this.offsets[index];
        return 255 & this.data[offset + 23];
    }

    /**
     * Same rule as getImageHeight, reading the byte at offset 19.
     */
    public int getImageWidth(int index) {
        if (index >= this.startEntry) {
            return 0;
        }
        int offset = this.offsets[index];
        return 255 & this.data[offset + 19];
    }
}
