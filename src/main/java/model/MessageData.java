package model;

import java.util.ArrayList;

/**
 * The body of one message split into rows (paragraphs) of lines, with the paragraphs the user
 * picked for quoting.
 */
public class MessageData {
    private final ArrayList<ArrayList<MessageLine>> messages;
    private ArrayList<ChooseQuote> chooseQuotes = new ArrayList<>();

    public MessageData(ArrayList<ArrayList<MessageLine>> messages) {
        this.messages = messages;
    }

    public ArrayList<ArrayList<MessageLine>> getMessages() {
        return messages;
    }

    public ArrayList<ChooseQuote> getChooseQuotes() {
        return chooseQuotes;
    }

    public void setChooseQuotes(ArrayList<ChooseQuote> chooseQuotes) {
        this.chooseQuotes = chooseQuotes;
    }
}
