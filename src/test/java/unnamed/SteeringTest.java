/*
 * Checks the steering forces that Steering leaves in its static steerX and steerY: seeking a
 * target, keeping a follower near a leader, and separating two sprites along one axis.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SteeringTest
{
    /**
     * A new sprite at the given position with no velocity.
     */
    private static Sprite at(int x, int y)
    {
        Sprite sprite = new Sprite();
        sprite.setPosition(x, y);
        return sprite;
    }

    @Test
    public void seekHeadsForATargetAtFullSpeedAndStopsWithinReach()
    {
        Sprite member = at(0, 0);
        member.velY = 5000;
        // The target lies straight along x, so steerY is exactly -velY and cancels the vertical
        // motion.
        Steering.seek(member, at(100, 0), 32, 16 << 10, 32 << 10);
        assertEquals(40960, Steering.steerX);
        assertEquals(-5000, Steering.steerY);
        member.velX = 3000;
        // A target 10 away is within reach 32, so the force only cancels the current velX of 3000.
        Steering.seek(member, at(10, 0), 32, 16 << 10, 32 << 10);
        assertEquals(-3000, Steering.steerX);
    }

    @Test
    public void steerBoundedKeepsAFollowerOffTheLeaderOnlyWithinItsRange()
    {
        Sprite leader = at(100, 100);
        // A follower 100 away is outside the range, so steerBounded returns false.
        assertFalse(Steering.steerBounded(at(200, 100), leader, 32, 8 << 10, 16 << 10, 512, true));
        // between near and far it only holds its place
        assertTrue(Steering.steerBounded(at(112, 100), leader, 32, 8 << 10, 16 << 10, 512, true));
        assertEquals(0, Steering.steerX);
        // At 4 away, the follower is pushed in +x, away from the leader on its left, with no push
        // in y.
        assertTrue(Steering.steerBounded(at(104, 100), leader, 32, 8 << 10, 16 << 10, 512, true));
        assertTrue("pushed away from the leader", Steering.steerX > 0);
        assertEquals(0, Steering.steerY);
        // on top of the leader it is pushed sideways
        assertTrue(Steering.steerBounded(at(100, 100), leader, 32, 8 << 10, 16 << 10, 512, true));
        assertTrue(Steering.steerX > 0);
    }

    @Test
    public void steerAxisSeparatesOnlyAnAxisThatIsNotAlreadyMovingApart()
    {
        Sprite neighbour = at(100, 100);
        Sprite member = at(96, 100);
        Steering.steerAxis(member, neighbour, 32, 8 << 10, 512, true);
        // The member is 4 left of its neighbour and at rest, so it is pushed in -x.
        assertTrue(Steering.steerX < 0);
        member.velX = -200000;
        // Already moving left fast enough, away from the neighbour, the member gets no push on
        // that axis.
        Steering.steerAxis(member, neighbour, 32, 8 << 10, 512, true);
        assertEquals(0, Steering.steerX);
        // At rest and 20 to the left of the neighbour, the member also gets no push.
        Steering.steerAxis(at(80, 100), neighbour, 32, 8 << 10, 512, true);
        assertEquals(0, Steering.steerX);
    }
}
