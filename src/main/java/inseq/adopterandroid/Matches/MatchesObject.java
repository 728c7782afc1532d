package inseq.adopterandroid.Matches;

/**
 * One conversation in the matches list: the other user and the newest message.
 * profileImageUrl is a Uri string, or "default" for the placeholder.
 */
public class MatchesObject {

    public String userId;
    public String name;
    public String profileImageUrl;
    public String cityState;
    public String convoId;
    public String distance;
    public String timestamp;
    public String message;

    public MatchesObject(String userId,
                         String name,
                         String profileImageUrl,
                         String cityState,
                         String convoId,
                         String distance,
                         String timestamp,
                         String message) {
        this.userId = userId;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.cityState = cityState;
        this.convoId = convoId;
        this.distance = distance;
        this.timestamp = timestamp;
        this.message = message;
    }
}
