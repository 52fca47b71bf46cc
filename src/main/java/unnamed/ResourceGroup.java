/*
 * Holds sprite sheets, texts per language and integer results that the engine resolves from names,
 * and loads them step by step for each LoadGroup. Each loadNext call does one unit of work for a
 * group: the next sprite until all are loaded, then the next name lookup. getProgress turns the
 * two positions into a percentage. The groups array is not created here and must be assigned
 * before loadNext, getProgress or releaseGroup are used.
 */
package unnamed;

public abstract class ResourceGroup {

    private String[] keys;
    private String[] names;
    public int languageCount = 1;
    public int languageIndex = 0;
    private String[][] texts;
    public TileSheet[] sprites;
    public int[] results;
    public GameEngine screen;
    public LoadGroup[] groups;
    public boolean advanceAlways = false;
    public boolean advanceOnResult = true;

    public ResourceGroup(GameEngine screen, String[] keys, String[] names, String[][] texts, int languageCount) {
        this.screen = screen;
        this.languageCount = languageCount;
        this.keys = keys;
        this.names = names;
        this.texts = texts;
        this.results = new int[names.length];
        // One empty TileSheet per key, so getSprite returns null until loadSprite fills it.
        this.sprites = new TileSheet[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.sprites[i] = new TileSheet();
        }
    }

    public final void releaseGroup(int idx) {
        groups[idx].reset();
        System.gc();
    }

    public final TileSheet getSprite(int i) {
        if (sprites[i].image != null) {
            return sprites[i];
        }
        return null;
    }

    public final String getText(int i) {
        return texts[languageIndex][i];
    }

    public final int getResult(int i) {
        return results[i];
    }

    private int loadSprite(int id) {
        // An image that is already loaded is skipped with status 0, so its position still
        // advances.
        if (sprites[id].image == null) {
            return sprites[id].load(keys[id]);
        }
        return 0;
    }

    private int lookupResult(int idx) {
        results[idx] = screen.resolveName(names[idx]);
        return 0;
    }

    public final int loadNext(int idx) {
        int status = 0;
        if (groups[idx].spritePos < groups[idx].spriteCount) {
            status = loadSprite(groups[idx].spriteIds[groups[idx].spritePos]);
            // A non-zero status keeps the position, retrying the same sprite on the next call,
            // unless advanceAlways is set.
            if (advanceAlways || status == 0) {
                groups[idx].spritePos++;
            }
        } else if (groups[idx].resultPos < groups[idx].resultCount) {
            status = lookupResult(groups[idx].resultIds[groups[idx].resultPos]);
            // lookupResult always returns 0, so the result position always advances.
            if (advanceOnResult || status == 0) {
                groups[idx].resultPos++;
            }
        }
        return status;
    }

    public final int getProgress(int idx) {
        // Counts both kinds of item together: with 3 sprites and 1 name, after 2 sprites it gives
        // 2*100/4 = 50. An empty group reports 100.
        if (groups[idx].spriteCount + groups[idx].resultCount > 0) {
            return (groups[idx].spritePos + groups[idx].resultPos) * 100
            / (groups[idx].spriteCount + groups[idx].resultCount);
        }
        return 100;
    }
}
