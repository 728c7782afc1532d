/*
 * Holds one subject's data as public, mutable fields with no validation. The constructor assigns
 * its twelve arguments in declared order, ten strings followed by the two counts, so a caller that
 * swaps two string arguments gets no error, only the wrong values.
 */
package inseq.adopterandroid.Subjects;

/**
 * Data for one group chat subject, filled from a database snapshot in SubjectListActivity.
 */
public class SubjectObject {

    /**
     * Passed on with subjectKey when a row is tapped, so ThreadListActivity can find the subject's
     * threads.
     */
    public String subjectForUserType;
    /**
     * The database key of the subject node, such as the key push() creates in AddSubjectActivity.
     */
    public String subjectKey;
    public String subjectTitle;
    public String subjectCategory;
    public String startedByUserId;
    public String startedByName;
    public String startedTimestamp;
    public String lastPostUserId;
    public String lastPostName;
    public String lastPostTimestamp;
    /**
     * New subjects start both counts at 0.
     */
    public int numPosts;
    public int numThreads;

    public SubjectObject(String subjectForUserType,
                         String subjectKey,
                         String subjectTitle,
                         String subjectCategory,
                         String startedByUserId,
                         String startedByName,
                         String startedTimestamp,
                         String lastPostUserId,
                         String lastPostName,
                         String lastPostTimestamp,
                         int numPosts,
                         int numThreads) {
        this.subjectForUserType = subjectForUserType;
        this.subjectKey = subjectKey;
        this.subjectTitle = subjectTitle;
        this.subjectCategory = subjectCategory;
        this.startedByUserId = startedByUserId;
        this.startedByName = startedByName;
        this.startedTimestamp = startedTimestamp;
        this.lastPostUserId = lastPostUserId;
        this.lastPostName = lastPostName;
        this.lastPostTimestamp = lastPostTimestamp;
        this.numPosts = numPosts;
        this.numThreads = numThreads;
    }
}
