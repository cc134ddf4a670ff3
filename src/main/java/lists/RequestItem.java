/*
 * Plain fields of one request; its creation date is kept both as number and text.
 */
package lists;

/**
 * One request made under a payment, as ListHistoryActivity reads it from the server.
 */
public class RequestItem {
    public int id;
    public long dateCreated;
    public String body, dateCreatedStr, personName, phone, state, subject;
}
