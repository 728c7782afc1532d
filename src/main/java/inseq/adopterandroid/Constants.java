/*
 * Names the app kinds this code base can be built as, and fixes this build to a single one of them
 * through the static constant type, which code compares against Type values.
 */
package inseq.adopterandroid;

public class Constants {

    public enum Type {
        ADVISORMATCH,
        ACTORSANDAGENTS,
        BABYSITTER,
        BASEBALLCOACH,
        BRIDE,
        CARETAKER,
        CODETUTOR,
        COMEDIANFINDER,
        DATINGCOACH,
        DANCECOACH,
        DANCEPARTNER,
        DEMO,
        DJFINDER,
        FITNESSPARTNER,
        FOOTBALLCOACH,
        GUITARTEACHER,
        HUMAN,
        MENTORMATCH,
        MUSICIANFINDER,
        PIANOCOACH,
        PIANOTEACHER,
        ROOM,
        QUIVER,
        PET,
        PETDATE,
        PETHOTEL,
        SUPPORT,
        TABLETENNISCOACH,
        TABLETENNISPARTNER,
        TENNISCOACH,
        TENNISPARTNER,
        TUTOR,
        WEDDINGPLANNER,
    }
    /**
     * Static final, so every reader of Constants.type sees DANCECOACH.
     */
    public static final Type type = Type.DANCECOACH;
}
