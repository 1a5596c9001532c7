/*
 * Mutable holder that collision sweeps fill with hit distance, point, normal and cell.
 */
package unnamed;

public final class CollisionResult {

    public int distance;
    public int[] hitPoint = new int[2];
    public int[] hitNormal = new int[2];
    public boolean touching;
    public int cellX;
    public int cellY;
}
