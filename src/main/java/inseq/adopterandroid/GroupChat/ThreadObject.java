/*
 * Holds the fields of one discussion thread as public mutable values, set once by the constructor
 * without checks. ThreadListActivity builds it from a database child, ThreadAdapter reads it to
 * fill a row, and ThreadViewHolder reads its three ids to open the chat.
 */
package inseq.adopterandroid.GroupChat;

public class ThreadObject {

    public String subjectForUserType;
    public String subjectKey;
    public String threadId;
    public String threadTitle;
    public String threadFirstPost;
    public String startedByUserId;
    /**
     * Filled from the stored field startedByUserName; the adapter shows "Anonymous" instead when
     * isAnonymous is true.
     */
    public String startedByName;
    /**
     * The adapter parses this text as a GMT timestamp with milliseconds and shows it raw if
     * parsing fails.
     */
    public String startedTimestamp;
    public String lastPostUserId;
    public String lastPostName;
    public String lastPostTimestamp;
    /**
     * Narrowed to int from the Long the database returns.
     */
    public int numReplies;
    public boolean isAnonymous;

    public ThreadObject(String subjectForUserType,
                        String subjectKey,
                        String threadId,
                        String threadTitle,
                        String threadFirstPost,
                        String startedByUserId,
                        String startedByName,
                        String startedTimestamp,
                        String lastPostUserId,
                        String lastPostName,
                        String lastPostTimestamp,
                        int numReplies,
                        boolean isAnonymous) {
        this.subjectForUserType = subjectForUserType;
        this.subjectKey = subjectKey;
        this.threadId = threadId;
        this.threadTitle = threadTitle;
        this.threadFirstPost = threadFirstPost;
        this.startedByUserId = startedByUserId;
        this.startedByName = startedByName;
        this.startedTimestamp = startedTimestamp;
        this.lastPostUserId = lastPostUserId;
        this.lastPostName = lastPostName;
        this.lastPostTimestamp = lastPostTimestamp;
        this.numReplies = numReplies;
        this.isAnonymous = isAnonymous;
    }
}
