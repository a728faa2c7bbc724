package obbebex;

/**
 * Plays the notification for a received message.
 */
public interface SoundPlayer {
    void play();
}
