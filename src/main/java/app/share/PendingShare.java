package app.share;

/**
 * A share waiting for a sign-in to finish. IntroduceFragment only declares a field of this type.
 */
public class PendingShare {
}
