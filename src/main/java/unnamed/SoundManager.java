/*
 * Loads six clips, plays them by game sound id and lets only one clip run at a time. init checks
 * that the MMAPI classes exist before loading, so on a device without them every clip stays null
 * and each call does nothing. playSound maps ids onto clips and hands them to startClip, which
 * refuses while any clip is running. retry, requested, suppressedUntil and playing let a held clip
 * be started again later.
 */
package unnamed;

public final class SoundManager {
   public int current = -1;
   public final String[] fileNames = new String[]{"RocketPowerUp.amr", "Explosion1.amr", "GrenBounce.amr", "Throwrelease.amr", "Teleport.amr", "wormsapoc01.mid"};
   public Sound[] clips = new Sound[6];
   public Sound playing;
   public int requested;
   /**
    * startClip plays nothing while requested is below this value.
    */
   public int suppressedUntil;

   public final void init() {
      try {
         // Class.forName throws when the class is absent, which skips loadClips entirely.
         Class.forName("javax.microedition.media.Player");
         Class.forName("javax.microedition.media.Manager");
         this.loadClips();
      } catch (Exception e) {
         ;
      }

   }

   private void loadClips() {
      // Every file but the last loads as AMR (type 2); the last loads as MIDI (type 1).
      for(int i = 0; i < this.fileNames.length - 1; ++i) {
         this.clips[i] = new AudioClip(this.fileNames[i], (byte)2);
      }

      this.clips[5] = new AudioClip(this.fileNames[5], (byte)1);

      for(int i = 0; i < this.fileNames.length; ++i) {
         // A setVolume of 100 asks for the top VolumeControl level.
         this.clips[i].setVolume(100);
      }

   }

   public final void playSound(int sound) {
      // Several ids share a clip; for example 5, 6 and 10 all play clips[2]. Ids without a case
      // play nothing.
      switch(sound) {
      case 0:
         this.startClip(this.clips[0]);
         break;
      case 1:
      case 14:
         this.startClip(this.clips[3]);
         break;
      case 2:
      case 7:
         this.startClip(this.clips[1]);
         break;
      case 5:
      case 6:
      case 10:
         this.startClip(this.clips[2]);
         break;
      case 19:
         this.startClip(this.clips[4]);
         break;
      case 23:
         // Falls through into the silent group, which only breaks, so id 23 plays just this clip.
         this.startClip(this.clips[5]);
      case 3:
      case 4:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 24:
      case 25:
      default:
         break;
      }
   }

   private boolean anyPlaying() {
      for(int i = 0; i < 6; ++i) {
         // Skipping null slots keeps this working before loadClips has run.
         if(this.clips[i] != null && this.clips[i].isPlaying()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the lowest running slot, or -1 when none is running.
    */
   public final int playingIndex() {
      for(int i = 0; i < 6; ++i) {
         if(this.clips[i] != null && this.clips[i].isPlaying()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Ids that are not mapped report true. This mapping differs from playSound: 11 and 9 are
    * checked here but never played. A clip that was never loaded reports false.
    */
   public final boolean isSoundPlaying(int sound) {
      // Starts true so that any id without a case reports true.
      boolean result = true;
      switch(sound) {
      case 0:
      case 11:
         result = this.clips[0] != null && this.clips[0].isPlaying();
         break;
      case 1:
      case 14:
         result = this.clips[3] != null && this.clips[3].isPlaying();
         break;
      case 2:
      case 7:
         result = this.clips[1] != null && this.clips[1].isPlaying();
         break;
      case 5:
      case 6:
      case 9:
      case 10:
         result = this.clips[2] != null && this.clips[2].isPlaying();
         break;
      case 19:
         result = this.clips[4] != null && this.clips[4].isPlaying();
         break;
      case 23:
         result = this.clips[5] != null && this.clips[5].isPlaying();
         break;
      case 3:
      case 4:
      case 8:
      case 12:
      case 13:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 24:
      case 25:
      default:
         break;
      }

      return result;
   }

   private void startClip(Sound clip) {
      if(clip != null) {
         // A new clip does not interrupt one already running; the request is dropped, not queued.
         if(!this.anyPlaying()) {
            if(this.playing == null || this.playing == clip) {
               // Plays only when requested has reached suppressedUntil; for requested 3 and
               // suppressedUntil 4 the gap is -1 and the call returns.
               int gap = this.requested - this.suppressedUntil;
               if(gap < 0) {
                  return;
               }

               clip.play();
               // Clearing playing after the held clip starts keeps retry from starting it again.
               if(clip == this.playing) {
                  this.playing = null;
               }

            }
         }
      }
   }

   public final void stopAll() {
      try {
         for(int i = 0; i < 6; ++i) {
            if(this.clips[i] != null) {
               this.clips[i].stop();
            }
         }
      } catch (Exception e) {
         Exception error = e;
         // An exception ends the loop early, so later clips are not stopped, and is only printed.
         e.printStackTrace();
      }

   }

   public final void retry() {
      // Each call counts as a new request; if a clip is running, suppressedUntil records this
      // count, and otherwise the held clip is started.
      ++this.requested;
      if(this.anyPlaying()) {
         this.suppressedUntil = this.requested;
      } else {
         if(this.playing != null) {
            this.startClip(this.playing);
         }

      }
   }

   public final void restartSound(int sound) {
      this.stopAll();
      // Stopping first lets the anyPlaying check in startClip pass for the new clip.
      this.playSound(sound);
   }
}
