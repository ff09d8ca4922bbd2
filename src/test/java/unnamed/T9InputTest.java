/*
 * Checks multi-tap keypad input. With reset(true), a digit key gives letters that are committed on
 * a tick, and a repeated tap within the timeout moves to the next letter. A pause of 800 restarts
 * at 'A', '#' gives a space and '*' is consumed. Other codes, and digits after reset(false), pass
 * through.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class T9InputTest
{
    @Test
    public void repeatedDigitCyclesLettersInCapitalsUntilTimeout()
    {
        T9Input keys = new T9Input();
        keys.reset(true);
        // handleKey returns 0 when it consumes the key; the letter appears only after a tick.
        assertEquals(0, keys.handleKey('2'));
        keys.tick(50);
        assertEquals('A', keys.getCommittedChar());
        keys.handleKey('2');
        keys.tick(50);
        // the second tap within the timeout replaces the pending letter
        assertEquals('B', keys.getCommittedChar());
        assertTrue(keys.isCommittedFlag());
        // After a tick of 800 the pending letter is final, so the next '2' starts again at 'A'.
        keys.tick(800);
        keys.handleKey('2');
        keys.tick(50);
        assertEquals('A', keys.getCommittedChar());
    }

    @Test
    public void starAndHashAreCapsAndSpaceAndOtherKeysPassThrough()
    {
        T9Input keys = new T9Input();
        keys.reset(true);
        assertEquals(0, keys.handleKey('#'));
        keys.tick(50);
        assertEquals(' ', keys.getCommittedChar());
        assertEquals(0, keys.handleKey('*'));
        assertEquals(200, keys.handleKey(200));
        // reset(false) turns letter mode off, so '5' is returned unchanged.
        keys.reset(false);
        assertEquals('5', keys.handleKey('5'));
    }
}
