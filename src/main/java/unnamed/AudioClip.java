/*
 * Wraps one MMAPI Player loaded from a "/res/" resource, with the format chosen by a type code,
 * and offers play, stop, running-state and volume calls. The constructor picks one of three
 * loaders that differ only in MIME type. Each loader creates, realizes and prefetches the player
 * so that a later start has little delay. Every public method checks for a null player and
 * swallows player exceptions, so a clip that failed to load simply stays silent.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioClip extends Sound {
   private Player player;
   public String path;

   /**
    * Type 0 loads WAV, 1 MIDI and 2 AMR; any other code leaves player null. The loaders' boolean
    * results are ignored here.
    */
   public AudioClip(String name, byte type) {
      String resource = "/res/" + name;
      if(type == 0) {
         this.loadWav(resource);
      } else if(type == 1) {
         this.loadMidi(resource);
      } else if(type == 2) {
         this.loadAmr(resource);
      }

   }

   private boolean loadAmr(String path) {
      this.path = path;

      try {
         // getResourceAsStream returns null for a missing resource, which makes createPlayer throw
         // and lands in the catch below.
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.path), "audio/amr");
      } catch (Exception e) {
         // After a failed create, this.player still holds whatever it held before, so that earlier
         // player is released.
         if(this.player != null) {
            this.player.close();
         }

         this.player = null;
         return false;
      }

      try {
         // If realize or prefetch fails the player is kept rather than nulled, so play may still
         // try to start it.
         this.player.realize();
      } catch (Exception e) {
         return false;
      }

      try {
         this.player.prefetch();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private boolean loadWav(String path) {
      this.path = path;

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.path), "audio/x-wav");
      } catch (Exception e) {
         if(this.player != null) {
            this.player.close();
         }

         this.player = null;
         return false;
      }

      try {
         this.player.realize();
      } catch (Exception e) {
         return false;
      }

      try {
         this.player.prefetch();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private boolean loadMidi(String path) {
      this.path = path;

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.path), "audio/midi");
      } catch (Exception e) {
         if(this.player != null) {
            this.player.close();
         }

         this.player = null;
         return false;
      }

      try {
         this.player.realize();
      } catch (Exception e) {
         return false;
      }

      try {
         this.player.prefetch();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void stop() {
      try {
         if(this.player != null) {
            this.player.stop();
            // MMAPI sets a negative media time to zero, so this rewinds the clip and the next play
            // starts from the beginning.
            this.player.setMediaTime(-1L);
         }
      } catch (Exception e) {
         ;
      }

   }

   public final void play() {
      if(this.player != null) {
         // A clip that is already running is left alone rather than restarted.
         if(!this.isPlaying()) {
            try {
               this.player.start();
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   public final boolean isPlaying() {
      if(this.player == null) {
         return false;
      } else {
         try {
            // 400 is Player.STARTED; realized, prefetched and closed players all count as not
            // playing.
            if(this.player.getState() != 400) {
               return false;
            } else {
               return true;
            }
         } catch (Exception e) {
            return false;
         }
      }
   }

   public final void setVolume(int level) {
      if(this.player != null) {
         VolumeControl control = null;

         try {
            // The player may not offer a volume control, in which case the level is not set.
            // VolumeControl levels run from 0 to 100.
            control = (VolumeControl)((Controllable)this.player).getControl("javax.microedition.media.control.VolumeControl");
         } catch (Exception e) {
            ;
         }

         if(control != null) {
            try {
               control.setLevel(level);
            } catch (Exception e) {
               ;
            }

         }
      }
   }
}
