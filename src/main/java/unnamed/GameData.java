package unnamed;

/**
 * Fixed tables for the resource loader and the sound player. resourceFlags holds one entry per id
 * counted in resourceCounts, 144 + 21 + 11 = 176, so the two must change together. Bit 0x08 gets
 * set at run time, and a fresh start expects it clear.
 */
public final class GameData
{
    // ids of each resource type, indexed as ResourceLoader.fileExtensions
    public static final int[] resourceCounts =
    {
        0, 144, 0, 0, 0, 21, 11, 0, 0, 0, 0, 0
    };

    // one byte per resource, types in order from type 1:
    // 0x02 a file "/<id><ext>", 0x20 a paletted image kept as PNG bytes
    public static final byte[] resourceFlags =
    {
        // images 0 - 143
        0, 2, 2, 2, 2, 2, 0x22, 0x22, 0x22, 0, 2, 2, 2, 2, 0, 0,
        2, 2, 0, 0, 0, 0, 0, 0x22, 0x22, 0, 0x22, 0x22, 0, 0, 2, 2,
        2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
        2, 2, 2, 2, 2, 2, 2, 0, 0, 2, 2, 2, 2, 2, 2, 2,
        2, 0x22, 0x22, 0x22, 0, 0, 0, 2, 2, 2, 0, 2, 2, 2, 2, 2,
        // data 0 - 20: levels 1 and 2, two maps, the cell table
        0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0,
        0, 0, 0, 0, 2,
        // palettes 0 - 10
        0, 2, 0, 0, 0, 0, 0, 2, 0, 0, 2
    };

    // sounds "/<id>.mid": intro, trap lands, drop falls, gate sweep, level complete, failure, sound on
    public static final int[] soundIds =
    {
        0, 1, 2, 3, 4, 5, 6
    };

    // a sound of higher priority is not cut short by a lower one
    public static final int[] soundPriorities =
    {
        1, 2, 2, 2, 3, 3, 1
    };
}
