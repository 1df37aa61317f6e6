package unnamed;

import java.io.DataInputStream;

/**
 * A list of strings read from one data entry: a short count, then each string in UTF form. Help
 * text holds one line a string; chapter text one column of 8 characters a string.
 */
public class TextData {
    public int length;
    private String[] strings;

    public TextData(DataInputStream in) {
        try {
            // A failed read leaves the strings read so far, and null after them.
            this.length = in.readShort();
            // readShort is signed. A count above 32767 reads as negative, the allocation throws,
            // and strings stays null.
            this.strings = new String[this.length];
            for (int i = 0; i < this.length; i++) {
                this.strings[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
    }

    public String stringAt(int index) {
        return this.strings[index];
    }
}
