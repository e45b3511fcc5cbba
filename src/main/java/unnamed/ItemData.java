/*
 * Holds one item's type code, flags, level, score, rank, device number, title and server. randomId
 * is drawn from RecordStoreUtil.randomInt when the item is built, in 0 to Integer.MAX_VALUE - 1;
 * reset does nothing.
 */
package unnamed;

public class ItemData {
    private volatile int randomId;
    private byte typeCode;
    private byte flags;
    private byte level;
    private int score;
    private byte rank;
    private int deviceId;
    private String title;
    private String server;

    public ItemData(int id, byte typeCode, byte flags, byte level, int score, byte rank, int deviceId, String title, String server) {
        randomId = RecordStoreUtil.randomInt(Integer.MAX_VALUE);
        this.typeCode = typeCode;
        this.flags = flags;
        this.level = level;
        this.score = score;
        this.rank = rank;
        this.deviceId = deviceId;
        this.title = title;
        this.server = server;
    }

    public void reset() {
    }
}
