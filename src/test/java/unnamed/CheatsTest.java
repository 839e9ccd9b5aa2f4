/*
 * Tests the cheat words two ways. One test types digit strings into a running game and reads the
 * canvas's private fields after a few frames. The other feeds key codes straight to keyToAction to
 * check suffix matching and resetting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 13: the cheat words of the constructor, typed on the keypad during play.
public class CheatsTest extends GameTestCase {

    static void cheat(String digits) throws Exception {
        // Each digit is pressed and released as a number key, then three game frames pass so the
        // loop has acted on the word before the asserts.
        type(digits);
        frames(3);
    }

    @Test
    public void eachWordDoesItsAction() throws Exception {
        // Health 500 and score 0 give the first checks a known starting point to change.
        continueAt(0, 2, 3, 0, 0.0F, 500, 0, "");
        cheat("3855432584");
        assertEquals("fullhealth", 1000, intField("health"));
        cheat("784837");
        assertEquals("quiver", 49, intField("boltCount"));
        cheat("7424");
        assertEquals("rich", 9999, intField("score"));
        cheat("4653539");
        assertTrue("goldkey", flag("goldKey") && !flag("silverKey"));
        cheat("745837539");
        assertTrue("silverkey", flag("silverKey") && !flag("bronzeKey"));
        cheat("276693539");
        assertTrue("bronzekey", flag("bronzeKey"));
        cheat("43766633");
        assertTrue("heromode", flag("armoured"));
        cheat("46667825");
        assertTrue("immortal", canvas.immortalActive);
        cheat("366633");
        assertEquals("doomed", -1, intField("health"));
        // Ten more frames after health reaches -1 show whether the game has ended.
        frames(10);
        assertEquals("the immortal lives on", BaseCanvas.PLAYING, canvas.state);
        assertFalse(canvas.messageShowing);

        continueAt(0, 2, 3, 0.0F);
        cheat("2555397");
        assertTrue("allkeys", flag("goldKey") && flag("silverKey") && flag("bronzeKey"));
        assertEquals(0, intField("score"));
        continueAt(0, 2, 3, 0.0F);
        cheat("367426");
        assertTrue("dorian", intField("boltCount") == 49 && intField("score") == 9999 && flag("goldKey") && flag("bronzeKey"));
        assertFalse(flag("armoured"));
        continueAt(0, 2, 3, 0, 0.0F, 500, 0, "");
        cheat("36726626");
        assertTrue("dorcombo", canvas.immortalActive && flag("armoured") && intField("health") == 1000 && intField("boltCount") == 49);
    }

    // A word counts only as the last keys typed, unbroken by another key.
    @Test
    public void keypadWordsMustBeTypedWhole() throws Exception {
        // The digits "5557424" end with the word at index 2, which is returned only on the last
        // key.
        for (int i = 0; i < 3; i++)
            canvas.keyToAction('5');
        assertEquals(-1, canvas.keyToAction('7'));
        assertEquals(-1, canvas.keyToAction('4'));
        assertEquals(-1, canvas.keyToAction('2'));
        assertEquals("rich", 2, canvas.keyToAction('4'));
        // The match cleared the typed keys, so "74" starts over. UP is outside '0' to '9' and
        // clears them again, leaving "24", which ends no word.
        assertEquals(-1, canvas.keyToAction('7'));
        assertEquals(-1, canvas.keyToAction('4'));
        assertEquals(-1, canvas.keyToAction(UP));
        assertEquals(-1, canvas.keyToAction('2'));
        assertEquals("broken by UP", -1, canvas.keyToAction('4'));
    }
}
