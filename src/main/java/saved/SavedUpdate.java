/*
 * Plain mutable holder for a card's id and its new saved state.
 */
package saved;

/**
 * A change of one flashcard's saved mark.
 */
public class SavedUpdate {
    public long itemId;
    public boolean saved;
}
