package unnamed;

/**
 * One load group of a ResourceGroup: the sprites and sound names it loads, and how far loading
 * has come.
 */
public final class LoadGroup {

    private TileSheet[] sprites;
    /**
     * spriteIds are indexes into sprites; spritePos and resultPos count the entries loaded so far.
     */
    public int[] spriteIds;
    public int spriteCount;
    public int spritePos;
    public int[] resultIds;
    public int resultCount;
    public int resultPos;

    public LoadGroup(TileSheet[] sprites, int[] spriteIds, int[] resultIds) {
        this.sprites = sprites;
        this.spriteIds = spriteIds;
        this.spriteCount = spriteIds.length;
        this.resultIds = resultIds;
        this.resultCount = resultIds.length;
    }

    /**
     * Releases the group's sprites and rewinds it, so it loads again the next time it is shown.
     */
    public final void reset() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[spriteIds[i]].release();
        }
        spritePos = 0;
        resultPos = 0;
    }
}
