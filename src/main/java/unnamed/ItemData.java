package unnamed;

public class ItemData {
    private volatile int randomId;
    private byte typeCode;
    private byte flags;
    private byte level;
    private int score;
    private byte rank;
    private int count;
    private String title;
    private String description;

    public ItemData(int id, byte typeCode, byte flags, byte level, int score, byte rank, int count, String title, String description) {
        // Drawn from the generator shared through RecordStoreUtil, so it varies per instance
        // whatever the arguments are.
        randomId = RecordStoreUtil.randomInt(Integer.MAX_VALUE);
        this.typeCode = typeCode;
        this.flags = flags;
        this.level = level;
        this.score = score;
        this.rank = rank;
        this.count = count;
        this.title = title;
        this.description = description;
    }

    public void reset() {
    }
}
