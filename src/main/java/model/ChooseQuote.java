package model;

import java.util.Objects;

/**
 * A paragraph picked for quoting: its text, the row (position) it belongs to and its offset in
 * that row's text. Two picks are equal when all three match, so a pick can be removed again by
 * value.
 */
public class ChooseQuote {
    private final String text;
    private final int position;
    private final int offset;

    public ChooseQuote(String text, int position, int offset) {
        this.text = text;
        this.position = position;
        this.offset = offset;
    }

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChooseQuote)) {
            return false;
        }
        ChooseQuote other = (ChooseQuote) o;
        return position == other.position && offset == other.offset && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, position, offset);
    }
}
