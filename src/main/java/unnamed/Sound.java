package unnamed;

/**
 * One playable clip, as SoundManager drives it; AudioClip is the MMAPI implementation.
 */
public abstract class Sound {
   public abstract void play();

   public abstract void stop();

   public abstract boolean isPlaying();

   public abstract void setVolume(int level);
}
