package inseq.adopterandroid.Cards;

/**
 * One card of the deck. profileImageUrl is a Uri string, or "default" for the placeholder.
 */
public class cards {
    private String userId;
    String name;
    String profileImageUrl;
    String distance;
    String cardDetail0;
    String cardDetail1;

    public cards(String userId, String name, String profileImageUrl, String distance,
                 String cardDetail0, String cardDetail1) {
        this.userId = userId;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.distance = distance;
        this.cardDetail0 = cardDetail0;
        this.cardDetail1 = cardDetail1;
    }

    public String getUserId() {
        return userId;
    }
}
