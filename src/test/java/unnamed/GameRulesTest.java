package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game world. The rules its jobs rest on: move ordering, the action slots, commands on objects. */
public class GameRulesTest {

    @Test
    public void movesAreTakenOnlyWhenNewerThanTheLast() {
        Button object = new Button();
        assertTrue(object.acceptsMove(5));
        assertFalse(object.acceptsMove(5));   // the same move again (e.g. over the fast channel)
        assertFalse(object.acceptsMove(4));
        assertTrue(object.acceptsMove(6));
    }

    @Test
    public void actionSlotsAreAddedSelectedInTurnAndRemoved() {
        World world = new World("game");
        world.applyCommands("+-1 5 Wave 28 wave|+-1 6 Jump 28 jump|+-1 6 Jump 28 jump", 10);
        assertEquals(5, world.currentSlotId());   // fire goes through the slots in turn
        assertEquals(6, world.currentSlotId());
        assertEquals(5, world.currentSlotId());   // the repeated spec was not added again
        world.applyCommands("-0", 10);
        assertEquals(6, world.currentSlotId());
        assertEquals(6, world.currentSlotId());
        world.applyCommands("-*", 10);
        assertEquals(0, world.currentSlotId());
        // within a fire delay, and a removal, with nothing selected after a clear
        world.applyCommands("+-1 0 Wave 28 wave 0 5000", 10);
        world.fireAt(null, false);   // the next action in 5 s
        world.applyCommands("-*", 10);
        assertEquals(0, world.currentSlotId());
        world.applyCommands("-0", 10);
    }

    @Test
    public void statusAndSpeedOfAnObjectNotInTheWorldAreDropped() {
        World world = new World("game");
        world.runCommand("status 424242 1");
        world.runCommand("speed 424242 2 2");
    }
}
