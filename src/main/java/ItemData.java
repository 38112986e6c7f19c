/**
 * Plain record built by ResourceLoader.createItem; kind decides which field group is filled (0 the
 * hp to luck stats and icon, 1 cost to range and six strings, 2 slot, frames, frameData and
 * looping), and the other groups keep their zero, null or false defaults.
 */
public class ItemData {
    public byte kind = 0;
    public String title = null;
    public String subtitle = null;

    // kind 1
    public short cost = 0;
    public short power = 0;
    public short speed = 0;
    public short range = 0;
    public String flavor = null;
    public String tag = null;
    public String label = null;
    public String detail = null;
    public String hint = null;
    public String note = null;

    // kind 0
    public short hp = 0;
    public short atk = 0;
    public short def = 0;
    public short spd = 0;
    public short luck = 0;
    public String icon = null;

    // kind 2
    public short slot = 0;
    public byte[] frames = null;
    public short[] frameData = null;
    public boolean looping = false;
}
