/*
 * Builds one team's units when a stage starts and then tracks that team during play. The
 * constructor picks a position for each slot and creates a Unit for it. Positions are fixed per
 * tutorial, mission or challenge; free play instead draws random spots and checks them against the
 * level's collision bits and the scene manager. It then fills the 49-entry weapon stock from the
 * mode and sets world.selectedWeapon, which resetCursor reads, so that assignment must come before
 * the final resetCursor call. Later, selectNext, clearSlot and recalcTotal work on slotMask and
 * placements, which stay aligned because slot i's unit sits at index i of the vector.
 */
package unnamed;

import java.util.Vector;

public final class StagePlacement {

   /**
    * Supplies the scene manager used for the clear-area test on random spots and the gameSelect
    * string that switches on the demo weapon stock.
    */
   private GameScreen game;
   private GameWorld world;
   /**
    * Keys into world.labelStrings: the team name sits at teamId * 5 and unit i's name at teamId *
    * 5 + 1 + i, so each team owns five consecutive labels (team 4 uses 20 for its name and 21 to
    * 24 for its units). It also decides CPU status and selects the mission position tables.
    */
   private int teamId;
   public String teamName;
   /**
    * Passed to each Unit, and used as an index into the four-entry tally in hasNoLivingAlly, so it
    * must be 0 to 3.
    */
   public int alliance;
   public int slotCount;
   /**
    * Bit i is set while slot i is occupied. It starts with the low slotCount bits, so slotCount 3
    * gives 7. clearSlot removes bits, and selectNext only looks at bits 0 to 3.
    */
   public int slotMask;
   /**
    * Units in slot order, one per slot. Clearing a slot does not remove its unit here, which keeps
    * index i matched to bit i of slotMask.
    */
   public Vector placements;
   public Unit current;
   public boolean isCpu;
   public int cpuIndex;
   public boolean active;
   public boolean visible;
   public boolean firstSelection;
   /**
    * Slot index of the unit that selectNext last chose, kept in 0 to 3 by its wrap-around.
    */
   public int selected;
   /**
    * One entry per weapon id. A positive value is the uses left and 0 means none. A negative value
    * such as -1 is never decremented by useWeapon, so that weapon never runs out.
    */
   public byte[] weaponCounts;
   /**
    * Weapon id used as an index into weaponCounts. It falls back to world.selectedWeapon whenever
    * resetCursor runs.
    */
   public byte cursor;
   public Unit lastSelected;
   public int moveTargetX;
   public int enemyDistance;
   public int autoAngle;
   public int autoPower;
   public int autoFuseMs;
   public boolean finished;
   public byte lastChoice;
   /**
    * Only current after recalcTotal. The constructor leaves it at 0.
    */
   public int totalHealth;
   /**
    * Used as the starting health of CPU units on tutorial and challenge stages, picked by
    * tutorialNumber - 1, so tutorial 3 gives its units 30.
    */
   public static final int[] unitCosts = {100, 100, 30, 65, 40, 40, 40, 45, 40, 55, 80, 35};

   /**
    * Creates slotCount units, staying on each slot until one is added, then sets up selection and
    * weapons. In mission mode, slotCount must not exceed the number of positions listed for this
    * team in the current mission.
    */
   public StagePlacement(GameScreen game, GameWorld world, Level level, int teamId, int alliance, int slotCount) {
      this.game = game;
      this.world = world;
      this.teamId = teamId;
      this.teamName = this.world.labelStrings[teamId * 5];
      this.alliance = alliance;
      this.placements = new Vector();
      this.slotCount = slotCount;
      this.lastChoice = -1;
      this.totalHealth = 0;
      this.slotMask = 0;

      // one bit per occupied slot
      int i;
      for(i = 0; i < this.slotCount; ++i) {
         this.slotMask |= 1 << i;
      }

      // Team ids 4 and up are CPU teams, with cpuIndex counting from 4, so id 5 gives 1.
      // Below 4, cpuIndex keeps its earlier value.
      if(this.teamId < 4) {
         this.isCpu = false;
      } else {
         this.isCpu = true;
         this.cpuIndex = this.teamId - 4;
      }

      // Declared outside the slot loop, so a mode or team that sets no position reuses the
      // previous slot's spot, or (0, 0) for the first slot.
      int x = 0;
      int y = 0;

      for(i = 0; i < this.slotCount; ++i) {
         // Counts the draws for this slot only. After 100, free play relaxes its test.
         int loopTries = 0;

         boolean placed = false;
         // Ends either when placed is set or through a break out of the while. Fixed-position
         // modes add a unit on the first pass.
         while(!placed) {
            ++loopTries;
            if(world.tutorialMode) {
               new StringBuffer().append("bSP_TUTORIAL_MODE no:").append(world.tutorialNumber - 1).toString();
               // Slots 0 to 2 have fixed spots. Tutorial stage 11 lines the CPU slots up 16
               // apart at y 248, and human slots all share one spot. Slots past 2 are drawn
               // at random yet still accepted without the map check.
               switch(i) {
               case 0:
                  if(this.isCpu) {
                     x = 512;
                     y = 248;
                  } else {
                     x = 64;
                     y = 150;
                  }
                  break;
               case 1:
                  if(this.isCpu) {
                     if(world.tutorialNumber - 1 == 10) {
                        x = 528;
                        y = 248;
                     } else {
                        x = 640;
                        y = 216;
                     }
                  } else {
                     x = 64;
                     y = 150;
                  }
                  break;
               case 2:
                  if(this.isCpu) {
                     if(world.tutorialNumber - 1 == 10) {
                        x = 544;
                        y = 248;
                     } else {
                        x = 672;
                        y = 184;
                     }
                  } else {
                     x = 64;
                     y = 150;
                  }
                  break;
               default:
                  x = this.world.randomRange(20, 748);
                  y = this.world.randomRange(20, 364);
               }
            } else if(world.missionMode) {
               new StringBuffer().append("bSP_MISSION_MODE no:").append(world.missionNumber - 1).toString();
               // Each team's arrays are indexed by slot i, so a team with fewer listed spots than
               // slots would index past the array. For example, mission 3 gives team 4 a single
               // spot. Teams with no arrays for the mission keep the previous x and y.
               int[] posX;
               // Mission numbers count from 1, so mission 1 is case 0. The same shift applies to
               // the tutorial and challenge switches.
               switch(world.missionNumber - 1) {
               case 0:
                  if(this.teamId == 0) {
                     posX = new int[]{338, 258, 322};
                     int[] posY = new int[]{114, 242, 322};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{450, 530, 610};
                     int[] posY = new int[]{258, 178, 66};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 1:
                  if(this.teamId == 0) {
                     posX = new int[]{130, 386, 466};
                     int[] posY = new int[]{242, 306, 82};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{194, 178};
                     int[] posY = new int[]{114, 306};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{450, 530};
                     int[] posY = new int[]{258, 178};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 2:
                  if(this.teamId == 0) {
                     posX = new int[]{258, 614, 594};
                     int[] posY = new int[]{50, 70, 162};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{242};
                     int[] posY = new int[]{178};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{370, 452};
                     int[] posY = new int[]{82, 256};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 6) {
                     posX = new int[]{306, 674};
                     int[] posY = new int[]{242, 178};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 3:
                  if(this.teamId == 0) {
                     posX = new int[]{82, 114};
                     int[] posY = new int[]{50, 130};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{418, 450};
                     int[] posY = new int[]{50, 178};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{562, 690};
                     int[] posY = new int[]{130, 66};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 4:
                  if(this.teamId == 0) {
                     posX = new int[]{66, 146};
                     int[] posY = new int[]{306, 338};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{210, 162, 306, 610};
                     int[] posY = new int[]{50, 146, 98, 82};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 5:
                  if(this.teamId == 0) {
                     posX = new int[]{194, 146};
                     int[] posY = new int[]{274, 338};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{210, 274};
                     int[] posY = new int[]{194, 162};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{370, 498};
                     int[] posY = new int[]{258, 242};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 6:
                  if(this.teamId == 0) {
                     posX = new int[]{66, 690, 594};
                     int[] posY = new int[]{242, 82, 258};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{226, 290, 338, 386};
                     int[] posY = new int[]{146, 82, 82, 146};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 7:
                  if(this.teamId == 0) {
                     posX = new int[]{194, 306, 434};
                     int[] posY = new int[]{146, 274, 146};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{34, 114};
                     int[] posY = new int[]{162, 254};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{258, 338};
                     int[] posY = new int[]{338, 274};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 6) {
                     posX = new int[]{546, 610};
                     int[] posY = new int[]{226, 82};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 8:
                  if(this.teamId == 0) {
                     posX = new int[]{50, 50, 194};
                     int[] posY = new int[]{82, 194, 242};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{82};
                     int[] posY = new int[]{82};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{498, 402};
                     int[] posY = new int[]{50, 258};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 6) {
                     posX = new int[]{514, 626, 658};
                     int[] posY = new int[]{226, 84, 86};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 9:
                  if(this.teamId == 0) {
                     posX = new int[]{402, 434};
                     int[] posY = new int[]{98, 98};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{114, 146, 194};
                     int[] posY = new int[]{306, 306, 338};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{482, 530, 578};
                     int[] posY = new int[]{306, 306, 322};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 10:
                  if(this.teamId == 0) {
                     posX = new int[]{50, 738};
                     int[] posY = new int[]{178, 34};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{194, 226, 450};
                     int[] posY = new int[]{178, 162, 162};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{482, 658, 658};
                     int[] posY = new int[]{178, 130, 242};
                     x = posX[i];
                     y = posY[i];
                  }
                  break;
               case 11:
                  if(this.teamId == 0) {
                     posX = new int[]{82, 738};
                     int[] posY = new int[]{322, 34};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 4) {
                     posX = new int[]{50};
                     int[] posY = new int[]{50};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 5) {
                     posX = new int[]{338, 242};
                     int[] posY = new int[]{50, 98};
                     x = posX[i];
                     y = posY[i];
                  }

                  if(this.teamId == 6) {
                     posX = new int[]{450, 514};
                     int[] posY = new int[]{98, 178};
                     x = posX[i];
                     y = posY[i];
                  }
               }
            } else if(world.challengeMode) {
               new StringBuffer().append("bMP_CHALLENGE_MODE no:").append(world.challengeNumber - 1).toString();
               // Each challenge has one spot, used for every slot of every team, so the units all
               // start stacked there. Challenges 4 and 5 share a spot, and challenge numbers above
               // 5 leave x and y unchanged.
               switch(world.challengeNumber - 1) {
               case 0:
                  x = 304;
                  y = 266;
                  break;
               case 1:
                  x = 54;
                  y = 246;
                  break;
               case 2:
                  x = 180;
                  y = 234;
                  break;
               case 3:
                  x = 180;
                  y = 234;
                  break;
               case 4:
                  x = 138;
                  y = 202;
               }
            } else {
               // Only free play reaches this draw, and it runs again on each pass of the while
               // loop for the slot.
               x = this.world.randomRange(20, 728);
               y = this.world.randomRange(20, 344);
            }

            if(!world.tutorialMode && !world.missionMode && !world.challengeMode) {
               // Odd coordinates are rounded up to even, since the map check below halves them;
               // for example 131 becomes 132.
               if(x % 2 == 1) {
                  ++x;
               }

               if(y % 2 == 1) {
                  ++y;
               }

               // the cell must be free with solid ground right below it
               int mapY = y >> 1;
               // The halved x is a map column. Dividing by 32 picks the int word of the
               // collisionBits row, and offX picks the bit inside it. Example: x 132 and y 100
               // give column 66, mapX 2, offX 2 and mapY 50. Bit 2 of collisionBits[50][2] must be
               // clear, and the same bit of collisionBits[51][2] must be set. inBounds is tested
               // first, so row mapY + 1 is only read when it lies in range.
               int mapX = (x >> 1) / 32;
               int offX = (x >> 1) - mapX * 32;
               if(Level.inBounds(mapX, mapY + 1, offX) && (Level.collisionBits[mapY][mapX] & 1 << offX) != 1 << offX && (Level.collisionBits[mapY + 1][mapX] & 1 << offX) == 1 << offX) {
                  // From the 100th draw on, the clear-area test is skipped, so the next free spot
                  // with ground below is taken. Free-play health is 100 + 50 * startHealthIndex,
                  // so index 2 gives 200.
                  if(loopTries >= 100) {
                     Unit unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 100 + 50 * world.startHealthIndex, (byte)0);
                     this.placements.addElement(unit);
                     placed = true;
                     break;
                  }

                  // Before the 100th try, a spot must also pass the scene's isClearArea test;
                  // otherwise another random spot is drawn.
                  if(game.engine.sceneManager.isClearArea(x, y, 0)) {
                     Unit unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 100 + 50 * world.startHealthIndex, (byte)0);
                     this.placements.addElement(unit);
                     // The break leaves the while loop directly, so placed does not need setting
                     // here.
                     break;
                  }
               }
            } else {
               Unit unit;
               // Fixed-position units take their health from the mode. CPU teams in mission mode use
               // 30, 50, 70 or 100 for missions grouped by threes, and other teams use 100.
               if(world.missionMode) {
                  if(this.isCpu) {
                     switch(world.missionNumber - 1) {
                     case 6:
                     case 7:
                     case 8:
                        unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 70, (byte)0);
                        this.placements.addElement(unit);
                        placed = true;
                        break;
                     case 9:
                     case 10:
                     case 11:
                        unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 100, (byte)0);
                        this.placements.addElement(unit);
                        placed = true;
                        break;
                     case 3:
                     case 4:
                     case 5:
                        unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 50, (byte)0);
                        this.placements.addElement(unit);
                        placed = true;
                        break;
                     case 0:
                     case 1:
                     case 2:
                        unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 30, (byte)0);
                        this.placements.addElement(unit);
                        placed = true;
                     }
                  } else {
                     unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 100, (byte)0);
                     this.placements.addElement(unit);
                     placed = true;
                  }
               } else {
                  if(this.isCpu) {
                     // unitCosts has 12 entries, so stageNumber must be 1 to 12 on CPU
                     // tutorial and challenge stages.
                     unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, unitCosts[world.tutorialNumber - 1], (byte)0);
                  } else {
                     // Human units on tutorial and challenge stages always start at 100.
                     unit = new Unit(game, world, world.labelStrings[this.teamId * 5 + 1 + i], alliance, x, y, 100, (byte)0);
                  }

                  this.placements.addElement(unit);
                  placed = true;
               }
            }
         }
      }

      // Resets selection so that the first selectNext call takes slot 0.
      this.selected = 0;
      this.firstSelection = true;
      this.active = true;
      this.visible = true;
      this.weaponCounts = new byte[49];

      for(i = 0; i < 49; ++i) {
         this.weaponCounts[i] = 0;
      }

      // Tutorial stock holds only the listed weapons, each at -1 so they never run out. Every
      // other id stays 0.
      if(world.tutorialMode) {
         switch(world.tutorialNumber - 1) {
         case 0:
            this.weaponCounts[2] = -1;
            break;
         case 1:
            this.weaponCounts[43] = -1;
            break;
         case 2:
            this.weaponCounts[43] = -1;
            this.weaponCounts[40] = -1;
            break;
         case 3:
            this.weaponCounts[43] = -1;
            this.weaponCounts[39] = -1;
            break;
         case 4:
            this.weaponCounts[7] = -1;
            break;
         case 5:
            this.weaponCounts[7] = -1;
            break;
         case 6:
            this.weaponCounts[9] = -1;
            break;
         case 7:
            this.weaponCounts[26] = -1;
            break;
         case 8:
            this.weaponCounts[14] = -1;
            this.weaponCounts[15] = -1;
            break;
         case 9:
            this.weaponCounts[17] = -1;
            break;
         case 10:
            this.weaponCounts[18] = -1;
            break;
         case 11:
            this.weaponCounts[28] = -1;
         }

         world.selectedWeapon = 47;
      } else if(world.missionMode) {
         // Copies 49 entries, so the returned array must have at least that many.
         byte[] missionCounts = world.getMissionWeaponCounts((byte)(world.missionNumber - 1));

         for(i = 0; i < 49; ++i) {
            this.weaponCounts[i] = missionCounts[i];
         }

         world.selectedWeapon = 47;
      } else {
         // Free play maps rows 0 to 25 of column 0 of world.weaponTable onto particular weapon
         // ids. For example, row 0 sets id 14 and row 1 sets id 7. The explicit zeros below repeat
         // the array's initial fill for the unmapped ids.
         this.weaponCounts[14] = world.weaponTable[0][0];
         this.weaponCounts[7] = world.weaponTable[1][0];
         this.weaponCounts[2] = world.weaponTable[2][0];
         this.weaponCounts[9] = world.weaponTable[3][0];
         this.weaponCounts[26] = world.weaponTable[4][0];
         this.weaponCounts[43] = world.weaponTable[5][0];
         this.weaponCounts[15] = world.weaponTable[6][0];
         this.weaponCounts[17] = world.weaponTable[7][0];
         this.weaponCounts[18] = world.weaponTable[8][0];
         this.weaponCounts[28] = world.weaponTable[9][0];
         this.weaponCounts[39] = world.weaponTable[10][0];
         this.weaponCounts[40] = world.weaponTable[11][0];
         this.weaponCounts[21] = world.weaponTable[12][0];
         this.weaponCounts[0] = world.weaponTable[13][0];
         this.weaponCounts[1] = world.weaponTable[14][0];
         this.weaponCounts[4] = world.weaponTable[15][0];
         this.weaponCounts[6] = world.weaponTable[16][0];
         this.weaponCounts[8] = world.weaponTable[17][0];
         this.weaponCounts[19] = world.weaponTable[18][0];
         this.weaponCounts[20] = world.weaponTable[19][0];
         this.weaponCounts[38] = world.weaponTable[20][0];
         this.weaponCounts[44] = world.weaponTable[21][0];
         this.weaponCounts[45] = world.weaponTable[22][0];
         this.weaponCounts[46] = world.weaponTable[23][0];
         this.weaponCounts[47] = world.weaponTable[24][0];
         this.weaponCounts[48] = world.weaponTable[25][0];
         this.weaponCounts[3] = 0;
         this.weaponCounts[5] = 0;
         this.weaponCounts[10] = 0;
         this.weaponCounts[11] = 0;
         this.weaponCounts[12] = 0;
         this.weaponCounts[13] = 0;
         this.weaponCounts[16] = 0;
         this.weaponCounts[22] = 0;
         this.weaponCounts[23] = 0;
         this.weaponCounts[24] = 0;
         this.weaponCounts[25] = 0;
         this.weaponCounts[27] = 0;
         this.weaponCounts[29] = 0;
         this.weaponCounts[30] = 0;
         this.weaponCounts[31] = 0;
         this.weaponCounts[32] = 0;
         this.weaponCounts[33] = 0;
         this.weaponCounts[34] = 0;
         this.weaponCounts[35] = 0;
         this.weaponCounts[36] = 0;
         this.weaponCounts[37] = 0;
         this.weaponCounts[41] = 0;
         this.weaponCounts[42] = 0;
         // Sets six ids to one use each, replacing whatever the table gave them.
         if(world.showHints) {
            this.weaponCounts[1] = 1;
            this.weaponCounts[6] = 1;
            this.weaponCounts[19] = 1;
            this.weaponCounts[20] = 1;
            this.weaponCounts[28] = 1;
            this.weaponCounts[45] = 1;
         }

         world.selectedWeapon = 7;
      }

      // Checked after the mode branches, so the demo stock replaces anything a mode set.
      // gameSelect must be non-null here.
      if(game.gameSelect.equals("demo")) {
         for(i = 0; i < 49; ++i) {
            this.weaponCounts[i] = 0;
         }

         this.weaponCounts[14] = -1;
         this.weaponCounts[7] = -1;
         this.weaponCounts[2] = 2;
         this.weaponCounts[15] = 8;
         this.weaponCounts[0] = 2;
         world.selectedWeapon = 7;
      }

      // Runs for every mode, after the demo block. Slot 43's count moves into slot 0, and slots 43
      // and 45 end empty. In tutorial 2, 43 holds -1, so slot 0 becomes -1. In demo, 43 is 0, so
      // slot 0's earlier 2 is replaced by 0.
      this.weaponCounts[0] = this.weaponCounts[43];
      this.weaponCounts[43] = 0;
      this.weaponCounts[45] = 0;
      // Must follow every selectedWeapon assignment above, since the cursor copies that value.
      this.resetCursor();
   }

   public final void useWeapon() {
      // Only positive counts drop, so a -1 weapon keeps its count.
      if(this.weaponCounts[this.cursor] > 0) {
         --this.weaponCounts[this.cursor];
      }

      // Once the weapon under the cursor has no uses, the cursor returns to world.selectedWeapon.
      // This also happens if the count was already 0. Nothing checks whether the fallback weapon
      // has any uses.
      if(this.weaponCounts[this.cursor] == 0) {
         this.resetCursor();
      }

   }

   public final void resetCursor() {
      this.cursor = this.world.selectedWeapon;
   }

   /**
    * Counts, for each alliance, the player states whose slotCount is above zero, including this
    * team's own entry if it still has slots. It returns true when this team's alliance has at most
    * one. For example, two living teams in alliance 2 give false.
    */
   public final boolean hasNoLivingAlly() {
      // There are four factions, so every living player's faction must be 0 to 3, and so must
      // alliance.
      int[] tally = new int[4];

      // world.teamCount must not exceed the number of entries in world.playerStates.
      for(int i = 0; i < this.world.teamCount; ++i) {
         if(this.world.playerStates[i].slotCount > 0) {
            ++tally[this.world.playerStates[i].alliance];
         }
      }

      // True when at most one living player belongs to its alliance.
      if(tally[this.alliance] > 1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Moves the selection to the next occupied slot and marks that unit with flag 0x4000. The flag
    * is only set here and never cleared.
    */
   public final void selectNext() {
      int index;
      if(this.firstSelection) {
         // The first call takes the unit at selected (0 after construction) and stops there if bit
         // 0 is set. Otherwise it goes on to the search below.
         this.current = (Unit)this.placements.elementAt(this.selected);
         this.current.flags |= 0x4000;
         this.firstSelection = false;
         if((this.slotMask & 1) == 1) {
            return;
         }
      }

      // Search example: selected 1 with slotMask 9 (bits 0 and 3) checks index 2, then 3, and
      // selects 3. With slotMask 0, the loop stops after 8 steps and leaves selected and current
      // unchanged.
      index = this.selected;
      int count = 0;
      boolean found = false;

      // cycle to the next occupied slot, giving up after 8 steps
      while(!found) {
         ++index;
         if(index >= 4) {
            index = 0;
         }

         if((this.slotMask & 1 << index) == 1 << index) {
            this.selected = index;
            this.current = (Unit)this.placements.elementAt(this.selected);
            this.current.flags |= 0x4000;
            found = true;
         }

         ++count;
         if(count == 8) {
            found = true;
         }
      }

   }

   /**
    * Does nothing when the bit is already clear. The unit stays in placements, so recalcTotal
    * still counts it.
    */
   public final void clearSlot(int slot) {
      if((this.slotMask & 1 << slot) == 1 << slot) {
         this.slotMask &= ~(1 << slot);
      }
   }

   /**
    * Sums health over every unit in placements, whatever its slot bit. For example, units at 100,
    * 60 and 0 give 160.
    */
   public final void recalcTotal() {
      this.totalHealth = 0;
      for(int i = 0; i < this.placements.size(); ++i) {
         Unit unit = (Unit)this.placements.elementAt(i);
         this.totalHealth += unit.health;
      }

   }
}
