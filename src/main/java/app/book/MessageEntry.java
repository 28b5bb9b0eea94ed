/*
 * Holds one message's id, date, read flag, subject and body. Any isRead above zero counts as read,
 * and the type argument is not stored.
 */
package app.book;

public class MessageEntry {
    public int id, date;
    public boolean isRead;
    public String body;
    public String subject = "";

    public MessageEntry(int id, int date, int isRead, String subject, String body, int type) {
        this.id = id;
        this.date = date;
        this.isRead = isRead > 0;
        this.body = body;
        this.subject = subject;
    }

    @Override
    public String toString() {
        return String.format("[MessageEntry] id: %s, date: %s, readed: %s, subject: %s, body: %s", id+"", date+"", isRead+"", subject, body);
    }
}
