/*
 * Reads one binary resource into parallel tables with one slot per entry for each value type, then
 * turns a chosen entry into an ItemData. loadResource must run first: it reads a short entry
 * count, sizes every table to it and calls readEntry for each index in order. selectEntry then
 * points the entry* fields at one index's arrays, and createItem copies fixed positions out of
 * them according to the kind byte kept at entryBytes[0].
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads a table of typed entries from a binary resource and builds one ItemData at a time. The
 * entry* fields hold the arrays of the entry last chosen by selectEntry.
 */
public class ResourceLoader {

    public static byte[] entryBytes = null;
    public static short[] entryShorts = null;
    public static int[] entryInts = null;
    public static String[] entryStrings = null;
    public static boolean[] entryFlags = null;
    public static byte[][] entryByteGroups = null;
    public static short[][] entryShortGroups = null;

    public static short[][] shortTable = null;
    public static int[][] intTable = null;
    public static boolean[][] flagTable = null;
    public static byte[][] byteTable = null;
    public static String[][] stringTable = null;
    public static short[][][] shortGroupTable = null;
    public static byte[][][] byteGroupTable = null;

    /**
     * Replaces every table, so a second load discards the entries of the first.
     */
    public static void allocateTables(int count) {
        byteTable = new byte[count][];
        shortTable = new short[count][];
        intTable = new int[count][];
        flagTable = new boolean[count][];
        stringTable = new String[count][];
        shortGroupTable = new short[count][][];
        byteGroupTable = new byte[count][][];
    }

    public static void loadResource(String path) {
        // String.class resolves a path without a leading slash against the java.lang package, so
        // the path should start with '/'. A missing resource gives a null stream, and the first
        // read then throws NullPointerException, which the IOException handler does not catch.
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        short count = 0;
        try {
            count = stream.readShort();
            System.out.println(new StringBuffer().append(" count= ").append(count).toString());
            allocateTables(count);
            // An IOException stops the loop; tables keep the entries read so far and later slots
            // stay null.
            for (int i = 0; i < count; i++) {
                readEntry(i, stream);
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Layout: kind byte, title, subtitle, first short, then counted lists of bytes, shorts, ints,
     * booleans, strings, byte groups and short groups, each count a signed byte, so at most 127
     * items. Header values take slot 0 of the byte and short arrays and slots 0 and 1 of the
     * strings, so a byte count of 3 gives a 4-byte array with the kind first.
     */
    private static void readEntry(int index, DataInputStream stream) throws IOException {
        byte kind = stream.readByte();
        String title = stream.readUTF();
        String subtitle = stream.readUTF();
        short firstShort = stream.readShort();

        byteTable[index] = new byte[stream.readByte() + 1];
        for (int j = 1; j <= byteTable[index].length - 1; j++) {
            byteTable[index][j] = stream.readByte();
        }
        byteTable[index][0] = kind;

        shortTable[index] = new short[stream.readByte() + 1];
        for (int j = 1; j < shortTable[index].length; j++) {
            shortTable[index][j] = stream.readShort();
        }
        shortTable[index][0] = firstShort;

        intTable[index] = new int[stream.readByte()];
        for (int j = 0; j < intTable[index].length; j++) {
            intTable[index][j] = stream.readInt();
        }

        flagTable[index] = new boolean[stream.readByte()];
        for (int j = 0; j < flagTable[index].length; j++) {
            flagTable[index][j] = stream.readBoolean();
        }

        stringTable[index] = new String[stream.readByte() + 2];
        for (int j = 2; j < stringTable[index].length; j++) {
            stringTable[index][j] = stream.readUTF();
        }
        stringTable[index][0] = title;
        stringTable[index][1] = subtitle;

        byteGroupTable[index] = new byte[stream.readByte()][];
        for (int j = 0; j < byteGroupTable[index].length; j++) {
            byteGroupTable[index][j] = new byte[stream.readByte()];
            for (int k = 0; k < byteGroupTable[index][j].length; k++) {
                byteGroupTable[index][j][k] = stream.readByte();
            }
        }

        shortGroupTable[index] = new short[stream.readByte()][];
        for (int j = 0; j < shortGroupTable[index].length; j++) {
            shortGroupTable[index][j] = new short[stream.readByte()];
            for (int k = 0; k < shortGroupTable[index][j].length; k++) {
                shortGroupTable[index][j][k] = stream.readShort();
            }
        }

        // Every entry ends with one byte that is skipped.
        stream.skip(1L);
    }

    /**
     * Must run before createItem, which reads only the entry* fields.
     */
    public static ItemData selectEntry(int index) {
        // An index at or past the loaded count throws ArrayIndexOutOfBoundsException.
        entryShorts = shortTable[index];
        entryInts = intTable[index];
        entryBytes = byteTable[index];
        entryFlags = flagTable[index];
        entryStrings = stringTable[index];
        entryByteGroups = byteGroupTable[index];
        entryShortGroups = shortGroupTable[index];
        return createItem(entryBytes[0]);
    }

    public static void reset() {
    }

    /**
     * Reads fixed slots, so each kind needs enough data: kind 0 at least 6 shorts and 3 strings,
     * kind 1 at least 5 shorts and 8 strings, kind 2 at least 2 shorts, one flag and one group of
     * each type. Any other kind fills only the common fields.
     */
    public static ItemData createItem(int kind) {
        ItemData item = new ItemData();
        switch (kind) {
            case 0:
                item.hp = entryShorts[1];
                item.atk = entryShorts[2];
                item.def = entryShorts[3];
                item.spd = entryShorts[4];
                item.luck = entryShorts[5];
                item.icon = entryStrings[2];
                break;
            case 1:
                item.cost = entryShorts[1];
                item.power = entryShorts[2];
                item.speed = entryShorts[3];
                item.range = entryShorts[4];
                item.flavor = entryStrings[2];
                item.tag = entryStrings[3];
                item.label = entryStrings[4];
                item.detail = entryStrings[5];
                item.hint = entryStrings[6];
                item.note = entryStrings[7];
                break;
            case 2:
                item.slot = entryShorts[1];
                item.frames = entryByteGroups[0];
                item.frameData = entryShortGroups[0];
                item.looping = entryFlags[0];
                break;
        }
        // kind comes from the selected entry, not the argument, so a direct call with another kind
        // mixes that kind's fields with this entry's kind.
        item.kind = entryBytes[0];
        item.title = entryStrings[0];
        item.subtitle = entryStrings[1];
        return item;
    }
}
