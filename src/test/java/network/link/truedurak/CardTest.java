/*
 * Checks a Card's rank, suit and resource ids, how beats scores a card against another under a
 * trump, and getHand. Card.TRUMP and each card's owner are static state shared with every other
 * test, so each test first sets what it relies on.
 */
package network.link.truedurak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import network.link.truedurak.Values.Card;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Test
    public void valuesAndSuits() {
        // Number cards rank as their number, the jack as 11 and the ace as 14. The drawable and
        // string names combine the suit letter with that rank, as s13 for the king of spades.
        assertEquals(2, Card.D_2.getValue());
        assertEquals(10, Card.H_10.getValue());
        assertEquals(11, Card.S_J.getValue());
        assertEquals(14, Card.C_A.getValue());
        assertEquals('H', Card.H_Q.getSuit());
        assertEquals(R.drawable.s13, Card.S_K.getDrawableId());
        assertEquals(R.string.d14, Card.D_A.getNameId());
    }

    @Test
    public void aHigherCardOfTheSuitOrATrumpBeats() {
        // With spades as trump, a higher card of the same suit scores 2, a lower card scores below
        // 0, and a card of another plain suit scores 0. A trump over a plain card scores 2, and a
        // trump over a lower trump scores 1.
        Card.TRUMP = 'S';
        assertEquals(2, Card.H_9.beats(Card.H_7));
        assertTrue(Card.H_7.beats(Card.H_9) < 0);
        assertEquals(0, Card.H_A.beats(Card.C_6));
        assertEquals(2, Card.S_2.beats(Card.H_A));
        assertEquals(1, Card.S_A.beats(Card.S_K));
        assertTrue(Card.H_A.beats(Card.S_2) <= 0);
    }

    @Test
    public void aHandIsTheOwnersCardsInOrder() {
        // Every owner is reset to OUT first, so cards owned from other tests can't join the hand.
        // With no card in the deck, the DECK hand is empty.
        for (Card card : Card.values())
            card.setOwner(Card.OUT);
        Card.H_K.setOwner(3);
        Card.C_6.setOwner(3);
        assertEquals(Arrays.asList(Card.C_6, Card.H_K), Card.getHand(3));
        assertEquals(0, Card.getHand(Card.DECK).size());
    }
}
