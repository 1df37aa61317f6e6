import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's data files r, m and a into the folder given as the first argument. Each file
 * is a count byte, one big-endian int offset per entry (counted from the end of that header), then
 * the entries. The art is missing: every image is a blank placeholder, an indexed PNG of one plain
 * colour at the size that its caller draws.
 */
public class DataFiles {
    /**
     * Needs the output folder as args[0]. Each archive's entries keep their order, because the
     * reader finds them by position.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        archive(new File(dir, "r"), new byte[][] {
            png(144, 73, 0x304050), png(144, 73, 0x403028), png(240, 320, 0x501818),
            png(36, 20, 0xffff00), png(64, 50, 0x5a4020), png(30, 30, 0x806040),
            png(240, 140, 0x303030), png(25, 25, -1), png(240, 148, 0x283048),
            fighter(0, 5, 30, 8, 30), fighter(12, 3, 12, 0, 26), fighter(24, 4, 20, 0, 26), crate(),
            fighter(48, 3, 30, 0, 36),
            // the player's palettes for states 1-3, then the palettes that the level tables pick
            // for kinds 1-4
            palettes(0x3060c0, 0xd0a020, 0xc03030),
            palettes(0x40a040, 0x8040a0, 0x808080, 0x8b5a2b, 0x801010, 0xd07020),
            text("【操作说明】", "2/8：向上/向下走", "4/6：向左/向右走", "5：攻击",
                "连按两次5：重击，", "　消耗气力", "5：靠近物品时拾取", "触摸屏：底部按键同上",
                "右上角“暂停”：", "　询问是否退出", "左软键：确定/继续", "右软键：返回/跳过",
                "", "【物品说明】", "金色宝珠：金色战衣", "红色宝珠：红色战衣", "金币/宝石：加分",
                "红色药瓶：恢复生命", "蓝色药瓶：恢复气力", "白色圣杯：全部恢复", "",
                "【过关】", "击败所有敌人即可过关，", "每过一关奖励一条命。")});
        archive(new File(dir, "m"), new byte[][] {
            level(1, 10, new int[] {0, 1, 3, 4}, new int[][] {
                {0, 0, 1, 65, 10, 1, 8}, {0, 0, 1, 102, 30, 1, 8}, {0, 0, 3, 20, 40, 0, 1},
                {0, 1, 2, 80, 20, 1, 10}, {0, 1, 1, 110, 40, 1, 8},
                {1, 2, 1, 57, 0, 1, 8}, {1, 2, 2, 87, 25, 1, 10}, {1, 2, 3, 35, 45, 0, 1},
                {1, 3, 2, 72, 15, 1, 12}, {1, 3, 2, 102, 35, 1, 12},
                {2, 4, 1, 65, 10, 1, 10}, {2, 4, 2, 95, 30, 1, 12}, {2, 4, 1, 117, 45, 1, 10}}),
            level(2, 10, new int[] {2, 5, 3, 4}, new int[][] {
                {0, 0, 2, 65, 10, 1, 10}, {0, 0, 2, 102, 35, 1, 10}, {0, 0, 3, 27, 45, 0, 1},
                {1, 1, 1, 65, 5, 1, 12}, {1, 1, 2, 87, 25, 1, 12}, {1, 1, 1, 110, 45, 1, 12},
                {2, 2, 4, 80, 25, 1, 70}}),
            level(1, 12, new int[] {1, 0, 3, 4}, new int[][] {
                {0, 0, 2, 72, 15, 1, 8}, {0, 0, 1, 102, 35, 1, 8}, {0, 0, 3, 20, 20, 0, 1},
                {1, 1, 2, 65, 5, 1, 10}, {1, 1, 2, 95, 25, 1, 10}, {1, 1, 3, 42, 45, 0, 1},
                {1, 2, 1, 80, 15, 1, 10}, {1, 2, 2, 110, 40, 1, 10},
                {2, 3, 2, 65, 10, 1, 12}, {2, 3, 2, 87, 30, 1, 12}, {2, 3, 1, 117, 50, 1, 12}}),
            steps(30, 25, 35, 30), text("村长：恶魔又来了！", "游侠：交给我吧。",
                "村长：它们成群结队，小心！", "游侠：一个也跑不掉。"),
            steps(30, 25, 30, 30), text("神秘人：你走得太远了。", "游侠：你是谁？",
                "神秘人：血魔在等着你。", "游侠：那就让它等着。"),
            steps(30, 30, 30, 30), text("少女：救救我们！", "游侠：别怕，跟在我身后。",
                "少女：神殿的大门打开了。", "游侠：最后一战，开始吧。"),
            columns("古老的王国被血色的夜空笼罩。地底涌出的恶魔焚烧了一座又一座村庄。年轻的游侠背起长弓，"
                + "踏上了讨伐恶魔的道路。荒野之中，恶魔正在集结。"),
            columns("血魔倒下了，黑暗如潮水般退去。村民们走出家门，迎接久违的阳光。游侠收起长弓，"
                + "独自走向远方。新的传说，正在等待着他。"),
            columns("穿过燃烧的森林，游侠在废墟中找到一封残破的信。信上说，血魔就藏在地下神殿的最深处。"
                + "只有击败它，黎明才会到来。")});
        // 132 entries, indices 0-131. archive writes the count as a single byte, so a table must
        // stay below 256 entries.
        byte[][] images = new byte[132][];
        for (int i = 0; i < 131; i++) {
            images[i] = png(8, 8, 0);
        }
        // the fighters' poses (see fighter) at their image bases, the crate's three, the drops
        for (int base : new int[] {0, 12, 24, 48}) {
            // Each fighter takes seven consecutive images from its base: 0-6, 12-18, 24-30 and
            // 48-54. The pose size here must match what fighter() places.
            for (int pose = 0; pose < POSES.length; pose++) {
                images[base + pose] = png(size(base, pose, 0), size(base, pose, 1), 0);
            }
        }
        // The crate's hurt, stand and breaking images. Their sizes match the offsets in crate().
        images[36] = png(24, 24, 0);
        images[37] = png(24, 20, 0);
        images[38] = png(28, 8, 0);
        int[] drops = {0x909090, 0xffd700, 0xff3030, 0xffff60, 0x40e0e0, 0xe02020, 0x2040ff, 0xffffff};
        // Drop types 1-8 go to images 62-69 and are 15 to 22 pixels wide.
        for (int type = 1; type <= 8; type++) {
            // the width byte is the pick-up half-width
            images[61 + type] = png(14 + type, 14, drops[type - 1]);
        }
        // A zero-length last entry. Its offset equals the total length of the entries before it.
        images[131] = new byte[0];
        archive(new File(dir, "a"), images);
    }

    /**
     * The offsets count from the end of the header. For example, entries of 10 and 25 bytes get
     * offsets 0 and 10, and the data follows the last offset.
     */
    static void archive(File file, byte[][] entries) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // writeByte keeps only the low 8 bits of the count.
        out.writeByte(entries.length);
        int offset = 0;
        for (byte[] entry : entries) {
            out.writeInt(offset);
            offset += entry.length;
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        out.close();
    }

    /** An indexed PNG of one colour, PLTE right after IHDR; rgb -1 is fully transparent. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        // Bit depth 8 and colour type 3 (indexed), then zero compression, filter and interlace
        // methods.
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        // A one-entry palette. rgb -1 becomes white here, and tRNS below makes it invisible.
        chunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        if (rgb == -1) {
            // Alpha 0 for palette index 0, the only index the pixels use.
            chunk(out, "tRNS", new byte[] {0});
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        // Each row is filter byte 0 followed by w zero indices. A 144x73 image deflates (144 + 1)
        // * 73 = 10585 zero bytes.
        deflate.write(new byte[(w + 1) * h]);
        deflate.close();
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * The CRC covers the type and the data but not the length, as PNG requires.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A palette table: the colour count (1), then each palette's colour and its PLTE CRC. */
    static byte[] palettes(int... colours) throws IOException {
        // Each PLTE chunk is 4 length + 4 type + 3 colour + 4 CRC = 15 bytes. Skipping the first 8
        // keeps the 7-byte colour and CRC, so the table is 1 + 7n bytes long.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        for (int rgb : colours) {
            ByteArrayOutputStream plte = new ByteArrayOutputStream();
            chunk(new DataOutputStream(plte), "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            out.write(plte.toByteArray(), 8, 7);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a short count, then each line with writeUTF. Each line is limited to 65535 encoded
     * bytes.
     */
    static byte[] text(String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.length);
        for (String line : lines) {
            out.writeUTF(line);
        }
        return bytes.toByteArray();
    }

    /** Chapter text for the text panel: one string a column of 8 characters. */
    static byte[] columns(String story) throws IOException {
        // Rounds up: a 20-character story gives 3 columns.
        String[] columns = new String[(story.length() + 7) / 8];
        for (int i = 0; i < columns.length; i++) {
            // Seven full-width spaces pad the final column to 8 characters. Without them,
            // substring would run past the end.
            columns[i] = (story + "　　　　　　　").substring(i * 8, i * 8 + 8);
        }
        return text(columns);
    }

    /** A sub scene's first entry: the count of its steps and each one's time in frames. */
    static byte[] steps(int... frames) {
        // The count and each time are stored as single bytes, so neither may exceed 255.
        byte[] entry = new byte[1 + frames.length];
        entry[0] = (byte) frames.length;
        for (int i = 0; i < frames.length; i++) {
            entry[1 + i] = (byte) frames[i];
        }
        return entry;
    }

    /**
     * A level table: map, segment count, row count, strength scale, background columns, the
     * palettes of kinds 1-4, three segments of 360 pixels (stored less 120), then the rows
     * {segment, group, kind, offset (a signed byte), height, facing, strength}.
     */
    static byte[] level(int map, int scale, int[] palettes, int[][] rows) throws IOException {
        // The row count is a short, but every row value is written as one byte. A negative offset
        // becomes its two's-complement byte.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(map);
        out.writeByte(0);
        // Three segments, matching the loop below.
        out.writeByte(3);
        out.writeShort(rows.length);
        out.writeByte(scale);
        out.writeLong(0x1e79L);
        for (int palette : palettes) {
            out.writeByte(palette);
        }
        for (int segment = 0; segment < 3; segment++) {
            // 360 - 120 = 240 is written for each segment.
            out.writeShort(360 - 120);
        }
        for (int[] row : rows) {
            for (int value : row) {
                out.writeByte(value);
            }
        }
        return bytes.toByteArray();
    }

    /** The fighters' poses {width, height}: stand, walk, wind-up, weapon, hurt, lying, crouch. */
    static final int[][] POSES = {{20, 40}, {20, 38}, {24, 40}, {22, 6}, {22, 36}, {40, 12}, {22, 28}};

    /** A pose's width (d 0) or height (d 1); the boss's, from image 48, are larger. */
    static int size(int base, int pose, int d) {
        // The boss images are scaled by 1.4 with integer division. The 20x40 stand pose becomes
        // 28x56.
        return POSES[pose][d] * (base == 48 ? 14 : 10) / 10;
    }

    /** A piece of one pose, standing on the unit's point. */
    static int[] pose(int base, int pose) {
        // Anchors the image at bottom centre. The 20x40 stand pose gives {base, -10, -40}.
        return new int[] {base + pose, -size(base, pose, 0) / 2, -size(base, pose, 1)};
    }

    /**
     * A fighter's sprite table (kinds 0, 1, 2 and 4): images from base, walking speed, strike
     * damage, the power cost of the follow-on strike (0: none) and reach. Actions 0 hurt, 1 stand,
     * 2 dying, 3 forward, 4 turn round, 5 strike, 6 up, 7 down, 8 follow-on strike, 9-11 unused,
     * 12 pick-up, 13 respawn.
     */
    static byte[] fighter(int base, int speed, int damage, int cost, int reach) throws IOException {
        // Action 8 needs move 5 after a prior 5 only when cost > 0. Otherwise its move is 0, and
        // tryMove never starts an action on move 0. Action 2's next action, -1, ends the unit.
        int[][] actions = {
            {0, 0, 1, 0, 0}, {0, 0, 1, 0, 1}, {0, 0, -1, 0, 0}, {6, 0, 1, 0, 1}, {4, 0, 1, 0, 3},
            {5, 0, 1, 0, 0}, {2, 0, 1, 0, 1}, {8, 0, 1, 0, 1}, {cost > 0 ? 5 : 0, 5, 1, cost, 0},
            {0, 0, 1, 0, 1}, {0, 0, 1, 0, 1}, {0, 0, 1, 0, 1}, {0, 0, 1, 0, 0}, {0, 0, 1, 0, 0}};
        // Only the middle strike step carries damage and draws piece 3 (weapon). The follow-on
        // strike doubles the damage and adds 6 to the reach.
        int[][][] steps = {
            {{2, -3, 0, 0, 0, 4}, {2, -2, 0, 0, 0, 4}}, {{4, 0, 0, 0, 0, 0}},
            {{3, -4, 0, 0, 0, 4}, {3, -2, 0, 0, 0, 5}, {10, 0, 0, 0, 0, 5}}, {{1, speed, 0, 0, 0, 1}},
            {{1, speed, 0, 0, 0, 1}}, {{2, 0, 0, 0, 0, 2}, {3, 0, 0, damage, reach, 3}, {2, 0, 0, 0, 0, 0}},
            {{1, 0, -5, 0, 0, 1}}, {{1, 0, 5, 0, 0, 1}},
            {{2, 2, 0, 0, 0, 2}, {3, 4, 0, damage * 2, reach + 6, 3}, {3, 0, 0, 0, 0, 0}},
            {{4, 0, 0, 0, 0, 0}}, {{4, 0, 0, 0, 0, 0}}, {{4, 0, 0, 0, 0, 0}}, {{4, 0, 0, 0, 0, 6}},
            {{6, 0, 0, 0, 0, 6}, {4, 0, 0, 0, 0, 0}}};
        // Pose 3 is used only as the weapon, placed relative to the stand pose. For base 0 this is
        // {3, 8, -28}; for the boss it is {51, 12, -39}.
        int[] weapon = {base + 3, size(base, 0, 0) / 2 - 2, -size(base, 0, 1) * 7 / 10};
        // Piece 3 draws the stand pose and the weapon together, so the pieces count 8 entries in
        // total.
        int[][][] pieces = {
            {pose(base, 0)}, {pose(base, 1)}, {pose(base, 2)}, {pose(base, 0), weapon},
            {pose(base, 4)}, {pose(base, 5)}, {pose(base, 6)}};
        return sprites(actions, steps, pieces);
    }

    /** The objects' table (kind 3): 0 hurt, 1 stand, 2 breaking, on images 36-38. */
    static byte[] crate() throws IOException {
        // Each crate image is centred on its bottom edge, e.g. 24x24 gives -12, -24.
        return sprites(new int[][] {{0, 0, 1, 0, 0}, {0, 0, 1, 0, 1}, {0, 0, -1, 0, 0}},
            new int[][][] {{{2, 0, 0, 0, 0, 1}}, {{8, 0, 0, 0, 0, 0}}, {{3, 0, 0, 0, 0, 1}, {6, 0, 0, 0, 0, 2}}},
            new int[][][] {{{36, -12, -24}}, {{37, -12, -20}}, {{38, -14, -8}}});
    }

    /**
     * A sprite table as LevelData reads it. actions[a] = {move, previous move, next action, power
     * cost, flags (1 moves may cut in, 2 turns round)}, each action with its own group of steps
     * {time, dx, dy, damage, reach, piece}; pieces[p] = its images {image, x, y}.
     */
    static byte[] sprites(int[][] actions, int[][][] steps, int[][][] pieces) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int stepCount = 0;
        for (int[][] group : steps) {
            stepCount += group.length;
        }
        int entryCount = 0;
        for (int[][] piece : pieces) {
            entryCount += piece.length;
        }
        // The header counts are single bytes, so each table count must stay below 256.
        out.write(new byte[] {0, (byte) actions.length, (byte) steps.length, (byte) pieces.length, (byte) stepCount, (byte) entryCount});
        // Column -1 writes the action's own index as its step group, so action a always uses group
        // a.
        for (int column : new int[] {0, 1, 2, -1, 3, 4}) {
            for (int a = 0; a < actions.length; a++) {
                out.writeByte(column < 0 ? a : actions[a][column]);
            }
        }
        // The start of each group in the flat step arrays. The fighter's groups of 2, 1, 3 and 1
        // steps start at 0, 2, 3 and 6.
        for (int g = 0, offset = 0; g < steps.length; offset += steps[g++].length) {
            out.writeShort(offset);
        }
        // The step arrays in the order dx, dy, damage, time, reach, piece, then one zero byte per
        // step.
        for (int column : new int[] {1, 2, 3, 0, 4, 5, -1}) {
            for (int[][] group : steps) {
                for (int[] step : group) {
                    out.writeByte(column < 0 ? 0 : step[column]);
                }
            }
        }
        for (int p = 0, offset = 0; p < pieces.length; offset += pieces[p++].length) {
            out.writeShort(offset);
        }
        for (int[][] piece : pieces) {
            for (int[] entry : piece) {
                // x goes in the high 16 bits and y in the low 16. The mask stops a negative y from
                // overwriting x, so {-10, -40} packs to 0xfff6ffd8.
                out.writeInt(entry[1] << 16 | entry[2] & 0xffff);
            }
        }
        for (int[][] piece : pieces) {
            for (int[] entry : piece) {
                out.writeByte(entry[0]);
            }
        }
        out.write(new byte[7 * entryCount]);
        return bytes.toByteArray();
    }
}
