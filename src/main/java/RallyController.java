import javax.microedition.lcdui.Image;

public final class RallyController {
   private TennisCanvas game;
   private SpriteTextRenderer renderer;
   /**
    * Supplies sin and cos for moveBall's height arc; each result is multiplied by heightRange and
    * shifted right by 6, and the arguments run from 0 up to 90.
    */
   public AiState trig;
   /**
    * Scratch displacement written by every case of updatePlayer and by updateBallBoy, then altered
    * by push, damping and freeze rules before being added to the position; it carries no meaning
    * from one call to the next.
    */
   private int moveX;
   private int moveY;
   /**
    * 0 when playerOne serves and 1 when playerTwo does; resetPositions turns it into each player's
    * role and starting stance, awardPoint uses it to credit reason 6, and isOut uses it to find
    * the server's half.
    */
   public byte servingPlayer;
   /**
    * State of runComputerServe: phase 0 shuffles, phase 1 charges the meter, phase 2 hands over to
    * updateStrikeSequence. Within a phase phaseCounter counts steps up to phaseTarget and
    * countdown counts calls down; resetPositions zeroes all four, and updatePlayer zeroes the
    * phase, counter and countdown when shooter 1 finishes action 57.
    */
   public byte pointPhase;
   public byte phaseCounter;
   public byte phaseTarget;
   public byte countdown;
   /**
    * Serve style from 1 to 4 chosen at the end of phase 0; variant 3 stops charging just under
    * half the meter and 4 near full, while 1 and 2 wait for countdown.
    */
   public byte variant;
   /**
    * Calls chooseTarget still skips before reacting again to an incoming ball; it is reloaded with
    * 1 to 5 (opponentLevel above 1) or 4 to 9 each time this player's own side has just hit.
    */
   public byte decisionTimer;
   /**
    * Court geometry in screen pixels, filled by layoutCourt. The short rectangle (shortRectX/W) is
    * the narrower top end at courtTop and the long rectangle the wider end at courtBottom, which
    * isOut interpolates between; upperLine and lowerLine sit upperBandH below courtTop and
    * lowerBandH above courtBottom, and the net band lies between nearLimit and courtEdgeY.
    */
   int courtLeft;
   int courtTop;
   int courtWidth;
   int courtHeight;
   int innerLeft;
   int nearLimit;
   int innerWidth;
   int lineMargin;
   int shortRectX;
   int shortRectW;
   int longRectX;
   int longRectW;
   int zoneAX;
   int zoneAW;
   int zoneBX;
   int zoneBW;
   int upperLine;
   int upperBandH;
   int lowerLine;
   int lowerBandH;
   int courtEdgeY;
   int courtBottom;
   /**
    * -1 until awardPoint credits a point, then 0 for playerOne or 1 for playerTwo.
    */
   public byte pointWinner;
   /**
    * Games needed for a set and the match format code, both set by prepareMatch from setCount;
    * awardPoint compares each player's games with gamesPerSet.
    */
   public byte gamesPerSet;
   public byte matchFormat;
   /**
    * Event scoring for gameMode 1: every id passed to accumulateEvent that appears in
    * events[0..eventCount) adds eventWeight to eventScore, eventBase is the contact count at which
    * event 5 counts, and updateEventBonus turns a score above eventThreshold into a skill point
    * through pending.
    */
   public byte eventScore;
   public byte eventWeight;
   public byte eventThreshold;
   public byte eventBase;
   public int eventCount;
   public int[] events;
   public boolean pending;

   /**
    * Keeps the canvas and the renderer it already holds, so the canvas must have its renderer
    * before this runs; all geometry stays zero until layoutCourt.
    */
   public RallyController(TennisCanvas canvas) {
      this.game = canvas;
      this.renderer = canvas.renderer;
      this.trig = new AiState();
   }

   /**
    * Fixes the court at 216 by 150 and centres it: horizontally by half the spare width,
    * vertically with three quarters of the spare height above it. For a 240 by 320 screen with
    * centerX 120 this gives courtLeft 12, courtTop 170 - 42 = 128, courtEdgeY 198, nearLimit 178,
    * shortRectX 56, longRectX 40, upperLine 159, lowerLine 234 and courtBottom 278.
    */
   public final void layoutCourt() {
      this.courtWidth = 216;
      this.courtHeight = 150;
      this.shortRectW = 128;
      this.longRectW = 160;
      this.upperBandH = 31;
      this.lowerBandH = 44;
      this.innerWidth = this.courtWidth - 46;
      this.lineMargin = 20;
      // Subtraction binds tighter than >>, so this is (width - courtWidth) / 2.
      this.courtLeft = this.game.width - this.courtWidth >> 1;
      this.courtTop = this.game.height - this.courtHeight - (this.game.height - this.courtHeight >> 2);
      this.innerLeft = this.game.width - this.innerWidth >> 1;
      this.courtEdgeY = this.courtTop + this.courtHeight - 80;
      this.nearLimit = this.courtEdgeY - this.lineMargin;
      this.shortRectX = this.game.centerX - (this.shortRectW >> 1);
      this.longRectX = this.game.centerX - (this.longRectW >> 1);
      this.upperLine = this.courtTop + this.upperBandH;
      this.lowerLine = this.courtTop + this.courtHeight - this.lowerBandH;
      // inset is half the width difference of the two rectangles, 16 here, so zone B is the long
      // rectangle trimmed by 16 on each side; with these sizes zone B has the same x and width as
      // zone A (56 and 128 in the example).
      int inset = this.longRectW - this.shortRectW >> 1;
      this.zoneAX = this.shortRectX;
      this.zoneAW = this.shortRectW;
      this.zoneBX = this.longRectX + inset;
      this.zoneBW = this.longRectW - inset * 2;
      this.courtBottom = this.courtTop + this.courtHeight;
   }

   /**
    * Puts the ball in the server's hand for the toss: height half the player's height, y a quarter
    * of the player's height above player.y, and a peak of one and a half player heights that the
    * reset arc of 8 rising and 10 falling steps climbs to. Sprite slots 0, 1 and 5 of row 0 are
    * set whatever ball is passed; updateBallSprites only animates a slot whose visible is 1.
    */
   public final void startServe(PlayerState player, Missile ball) {
      ball.prevSizeFrame = ball.sizeFrame;
      ball.height = player.height >> 1;
      ball.sizeFrame = this.sizeFrameOf(ball);
      ball.x = player.x;
      ball.y = player.y - (player.height >> 2);
      ball.baseHeight = ball.height;
      ball.peakHeight = player.height + (player.height >> 1);
      this.resetBallState(ball);
      this.game.ballSprites[0][1].visible = 2;
      this.game.ballSprites[0][0].visible = 2;
      this.game.ballSprites[0][5].visible = 0;
      // Gives 18 calls of rolling once the ball has slowed; moveBall only counts this down after
      // the toss has become a shot (shotType not 0).
      ball.rollTimer = 18;
   }

   /**
    * Same setup as startServe but from a Dialog sprite: the ball starts at the sprite's own x and
    * y, the size frame comes from the caller and index picks the sprite row.
    */
   public final void setupHitBall(Dialog sprite, Missile ball, int index, byte frame) {
      ball.prevSizeFrame = frame;
      ball.height = sprite.height >> 1;
      ball.sizeFrame = frame;
      ball.x = sprite.x;
      ball.y = sprite.y;
      ball.baseHeight = ball.height;
      ball.peakHeight = sprite.height + (sprite.height >> 1);
      this.resetBallState(ball);
      this.game.ballSprites[index][1].visible = 2;
      this.game.ballSprites[index][0].visible = 2;
      this.game.ballSprites[index][5].visible = 0;
   }

   /**
    * Restarts the flight as a vertical-only arc: dirX and dirY 0 keep x and y still, 18 steps
    * split into 8 rising and 10 falling, and lastHitter -1 lets aimShot accept a hit from either
    * side. The caller must set baseHeight and peakHeight first, because heightRange is taken from
    * them here.
    */
   public final void resetBallState(Missile ball) {
      ball.drawX = ball.x;
      ball.drawY = ball.y - ball.height;
      ball.prevDrawX = ball.drawX;
      ball.prevDrawY = ball.drawY;
      ball.flightMode = 3;
      ball.dirY = 0;
      ball.dirX = 0;
      ball.active = 1;
      ball.steps = 18;
      ball.riseSteps = (byte)((ball.steps >> 1) - 1);
      ball.fallSteps = (byte)(ball.steps - ball.riseSteps);
      ball.remainder = 0;
      ball.speed = 0;
      ball.sideDistance = 0;
      ball.heightRange = ball.peakHeight - ball.baseHeight;
      ball.step = 0;
      ball.bounces = 0;
      ball.shotType = 0;
      ball.lastHitter = -1;
      ball.targetSlot = 0;
   }

   /**
    * Places crowd sprites from..to inclusive: each crowdPositions row gives x as an offset from
    * centerX, y and a frame number, and that crowdFrames row gives the source rectangle and size.
    * The base fields keep the placed values; a null array leaves everything untouched.
    */
   public final void initSprites(Dialog[] sprites, int from, int to) {
      for(int index = from; index <= to; ++index) {
         if (sprites != null) {
            sprites[index].mode = 0;
            int frame = this.game.crowdPositions[index][2];
            sprites[index].frameIndex = (byte)frame;
            sprites[index].x = this.game.centerX + this.game.crowdPositions[index][0];
            sprites[index].y = this.game.crowdPositions[index][1];
            sprites[index].srcX = this.game.crowdFrames[frame][0];
            sprites[index].srcY = this.game.crowdFrames[frame][1];
            sprites[index].width = this.game.crowdFrames[frame][2];
            sprites[index].height = this.game.crowdFrames[frame][3];
            sprites[index].baseWidth = sprites[index].width;
            sprites[index].baseHeight = sprites[index].height;
            sprites[index].baseX = sprites[index].x;
            sprites[index].baseY = sprites[index].y;
         }
      }

   }

   /**
    * Converts the distance to the target row into whole steps of ball.speed plus a leftover, then
    * derives the arc split and the sideways spread. A 50-pixel gap at speed 8 ends the loop at -6,
    * giving steps 5 and remainder 2; a 48-pixel gap ends exactly at 0 with steps 5 and remainder
    * 0. Speed 0 or a zero gap give 0 steps. moveBall adds speed every call and feeds the remainder
    * in pieces of 2.
    */
   public final void planTrajectory(Missile ball, int targetX, int targetY) {
      int deltaY = ball.y - targetY;
      int remaining = this.renderer.abs(deltaY);
      byte steps = 0;
      byte speed = ball.speed;
      // A target above the ball (smaller y) gives dirY 2, which moveBall turns into subtracting
      // speed; otherwise dirY 1 adds it.
      ball.dirY = deltaY > 0 ? (byte)2 : (byte)1;
      int remainder = 0;

      // count whole steps of the current speed needed to cover the distance
      while(remaining > 0) {
         if ((remaining -= speed) == 0 || speed == 0) {
            remainder = 0;
            break;
         }

         if (remaining < 0) {
            --steps;
            remainder = remaining + speed;
            break;
         }

         ++steps;
      }

      ball.steps = steps;
      ball.remainder = this.renderer.abs(remainder);
      // The rise takes one step less than half and the fall the rest, so 5 steps give 1 rising and
      // 4 falling. Fewer than 2 steps make riseSteps -1, which moveBall handles as falling only.
      ball.riseSteps = (byte)((steps >> 1) - 1);
      ball.fallSteps = (byte)(ball.steps - ball.riseSteps);
      ball.step = 0;
      ball.startX = ball.x;
      ball.startY = ball.y;
      // dirX 4 moves x down (ball right of the target) and 3 moves it up. sideDistance and
      // sideSteps are both doubled, so moveBall's integer split still moves x by about |dx| /
      // steps per call.
      ball.sideDistance = ball.x - targetX;
      if (ball.sideDistance != 0) {
         ball.dirX = ball.sideDistance > 0 ? (byte)4 : (byte)3;
      } else {
         ball.dirX = 0;
      }

      ball.sideDistance = this.renderer.abs(ball.sideDistance) * 2;
      ball.sideStep = 0;
      ball.sideSteps = ball.steps * 2;
   }

   /**
    * Picks the larger ball frame once the ball is more than 50 pixels high; moveBall leaves a size
    * frame of 2 alone, so only 0 and 1 come from here.
    */
   public final byte sizeFrameOf(Missile ball) {
      int frame = 0;
      if (ball.height > 50) {
         frame = 1;
      }

      return (byte)frame;
   }

   /**
    * Maps the hitter's action to a shot type: 57 gives 1, 38 gives 5, 34, 35, 41 and 42 give 4, 51
    * and 52 give 7, 45 to 50 give 6, 36, 37, 43 and 44 give 3, and every other action, 32, 33, 39
    * and 40 included, gives 2. The shot type then selects the spread and depth rules in
    * computeTarget and the bounce rules in moveBall.
    */
   public final byte pickShotType(PlayerState player) {
      int type;
      if (player.action == 57) {
         type = 1;
      } else if (player.action != 33 && player.action != 32 && player.action != 40 && player.action != 39) {
         if (player.action == 38) {
            type = 5;
         } else if (player.action != 34 && player.action != 35 && player.action != 41 && player.action != 42) {
            if (player.action != 51 && player.action != 52) {
               if (player.action != 45 && player.action != 46 && player.action != 47 && player.action != 48 && player.action != 49 && player.action != 50) {
                  if (player.action != 36 && player.action != 37 && player.action != 43 && player.action != 44) {
                     type = 2;
                  } else {
                     type = 3;
                  }
               } else {
                  type = 6;
               }
            } else {
               type = 7;
            }
         } else {
            type = 4;
         }
      } else {
         type = 2;
      }

      return (byte)type;
   }

   /**
    * Turns a contact into a new flight: scores shot events, picks the shot type and target, adds
    * aiming error for an off-position or pushed hitter, then sets speed, height and arc per stroke
    * family before planTrajectory. A contact by the side that hit last returns at once, so a ball
    * that stays inside the hit box for several calls is struck only once. side is stored as
    * lastHitter, and only shooter 0 scores events.
    */
   public final void aimShot(PlayerState player, Missile ball, int side, byte shooter) {
      if (ball.lastHitter == side) {
         return;
      }

      this.game.playSound(5, false, 0, true);
      // lastHitter is frozen once the point is decided, so awardPoint credits the right player.
      if ((ball.lastHitter == -1 || ball.lastHitter != side) && !this.game.pointDecided) {
         ball.lastHitter = (byte)side;
      }

      player.hitQueued = true;
      // This scores the previous shot. lastPowerShot still holds that shot until it is overwritten
      // further down.
      if (shooter == 0 && ball.shotType != 4 && ball.lastPowerShot) {
         if (ball.shotType == 5) {
            this.accumulateEvent(10);
         } else {
            this.accumulateEvent(9);
         }
      }

      // shotType is replaced before computeTarget runs, so computeTarget's slot overrides see the
      // type of the stroke being played now.
      ball.shotType = this.pickShotType(player);
      // shotCount counts contacts in the point; resetPositions zeroes it, and moveBall treats a
      // first bounce while it is below 2 as the serve's bounce.
      ++this.game.shotCount;
      if (shooter == 0) {
         // Event 5 only fires on the eventBase-th contact or the next one; accumulateEvent checks
         // the same window again.
         if (this.game.shotCount == this.eventBase || this.game.shotCount == this.eventBase + 1) {
            this.accumulateEvent(5);
         }

         if (ball.shotType == 5) {
            this.accumulateEvent(6);
         } else if (ball.shotType == 7) {
            this.accumulateEvent(8);
         } else if (ball.powerShot) {
            if (ball.shotType == 3) {
               this.accumulateEvent(4);
            } else if (ball.shotType == 2) {
               this.accumulateEvent(3);
            }
         }
      }

      ball.lastPowerShot = ball.powerShot;
      this.computeTarget(player, ball, this.game.selectedKey, shooter, false);
      if (player.action != 57) {
         // Aiming error: random(0, 8) for standing more than 30 pixels sideways from the target
         // and another random(0, 8) while pushTimer runs. A total above 10 flips sign, so 6 + 7 =
         // 13 becomes -13. Left-column slots (1, 4, 7 … 22) add it and right-column slots (3, 6, 9
         // … 24) subtract it, pulling the target toward centre for positive values; centre slots
         // and targetSlot 0 (where Java's % gives -1) are left alone.
         int sideError = 0;
         int pushError = 0;
         if (this.renderer.abs(player.x - ball.targetX) > 30 || player.pushTimer > 0) {
            if (this.renderer.abs(player.x - ball.targetX) > 30) {
               sideError = this.renderer.random(0, 8);
            }

            if (player.pushTimer > 0) {
               pushError = this.renderer.random(0, 8);
            }

            int error = sideError + pushError;
            if (error > 10) {
               error *= -1;
            }

            if ((ball.targetSlot - 1) % 3 == 0) {
               ball.targetX += error;
            } else if ((ball.targetSlot - 1) % 3 == 2) {
               ball.targetX -= error;
            }
         }

         // Depth error for strokes without power. With the layoutCourt example (nearLimit 178,
         // lineMargin 20) a side 0 hitter between y 208 and 223 moves the target up to 7 pixels
         // up; one 1 to 7 pixels beyond courtBottom adds random(0, 5) and one farther random(0,
         // 9). Side 1 mirrors this with the band 153 to 168 and the overrun measured above
         // courtTop.
         if (!ball.powerShot) {
            int depthError = 0;
            if (player.side == 0) {
               if (player.y > this.nearLimit - (this.lineMargin >> 1) + (this.lineMargin << 1) && player.y < this.nearLimit + 5 + (this.lineMargin << 1)) {
                  int shift = this.renderer.random(0, 7);
                  ball.targetY -= shift;
               } else {
                  int overrun = player.y - (this.courtTop + this.courtHeight);
                  if (overrun > 0 && overrun <= 7) {
                     depthError = this.renderer.random(0, 5);
                  } else if (overrun > 7) {
                     depthError = this.renderer.random(0, 9);
                  }

                  ball.targetY += depthError;
               }
            } else if (player.y < this.nearLimit - (this.lineMargin >> 1) && player.y > this.nearLimit - 5 - this.lineMargin) {
               int shift = this.renderer.random(0, 7);
               ball.targetY += shift;
            } else {
               int overrun = this.courtTop - player.y;
               if (overrun > 0 && overrun <= 7) {
                  depthError = this.renderer.random(0, 7);
               } else if (overrun > 7) {
                  depthError = this.renderer.random(0, 14);
               }

               ball.targetY -= depthError;
            }
         }
      }

      // Serve (action 57): the arc takes player.y as its peak with base 0, and the later riseSteps
      // 0 makes the ball only fall. Power zones 1 and 2 from the meter shift the landing row by a
      // random amount whose sign depends on the side, and zone 4 turns it into a power serve.
      if (player.action == 57) {
         ball.peakHeight = player.y;
         ball.baseHeight = 0;
         if (this.game.powerZone == 1) {
            if (side == 0) {
               ball.targetY += this.renderer.random(7, 10);
            } else {
               ball.targetY -= this.renderer.random(11, 19);
            }
         } else if (this.game.powerZone == 2) {
            if (side == 0) {
               ball.targetY -= this.renderer.random(5, 10);
            } else {
               ball.targetY += this.renderer.random(7, 12);
            }
         } else if (this.game.powerZone == 4) {
            ball.powerShot = true;
            if (shooter == 0) {
               this.accumulateEvent(2);
            }
         }

         // The speed bonus is itemLevels[0] for shooter 0 and opponentLevel / 2 otherwise, capped
         // at 3. Example: bonus 2 on a normal serve within 108 pixels sideways of the target gives
         // 6 + 2 = 8, plus 1 is 9; in zone 1 it drops to 8 and then, being above 6, to 6.
         int bonus = shooter == 0 ? this.game.itemLevels[0] : this.game.opponentLevel / 2;
         if (bonus > 3) {
            bonus = 3;
         }

         if (this.renderer.abs(player.x - ball.targetX) < this.courtWidth >> 1) {
            ball.speed = (byte)(ball.powerShot ? 8 + bonus : 6 + bonus);
         } else {
            ball.speed = (byte)(ball.powerShot ? 7 + bonus : 6 + bonus);
         }

         ++ball.speed;
         if (this.game.powerZone == 1) {
            --ball.speed;
            if (ball.speed > 6) {
               ball.speed -= 2;
            }
         }

         if (ball.powerShot) {
            this.game.ballSprites[0][6].visible = 1;
            this.game.ballSprites[0][6].frame = 0;
            this.game.gaugeState = 2;
         }

         // planTrajectory's rise/fall split is replaced so the serve falls for all of its steps.
         this.planTrajectory(ball, ball.targetX, ball.targetY);
         ball.riseSteps = 0;
         ball.fallSteps = ball.steps;
      } else if (player.action != 33 && player.action != 32 && player.action != 40 && player.action != 39) {
         // Action 38: a power stroke starting at player height and falling toward a low peak of
         // lineMargin + 2. The bonus is power / 3 with 3 cut to 2, so it tops out at 2 and speed
         // at 11.
         if (player.action == 38) {
            ball.height = player.height;
            int bonus = this.game.selectedProfiles[shooter].power / 3;
            if (bonus >= 3) {
               bonus = 2;
            }

            ball.powerShot = true;
            ball.speed = (byte)(8 + bonus);
            ++ball.speed;
            ball.peakHeight = this.lineMargin + 2;
            ball.baseHeight = ball.height;
            ball.heightRange = ball.peakHeight - ball.height;
            this.planTrajectory(ball, ball.targetX, ball.targetY);
         } else if (player.action != 34 && player.action != 35 && player.action != 51 && player.action != 52 && player.action != 41 && player.action != 42) {
            if (player.action != 45 && player.action != 46 && player.action != 47 && player.action != 48 && player.action != 49 && player.action != 50) {
               if (player.action != 36 && player.action != 37 && player.action != 43 && player.action != 44) {
                  // Default flat stroke: speed 7 and a peak of lineMargin + 2 from a height of 15;
                  // the dirY set here is recomputed from the target by planTrajectory.
                  ball.height = 15;
                  ball.speed = 6;
                  ++ball.speed;
                  ball.peakHeight = this.lineMargin + 2;
                  ball.dirY = side == 0 ? (byte)2 : (byte)1;
                  ball.baseHeight = ball.height;
                  ball.heightRange = ball.peakHeight - ball.height;
                  this.planTrajectory(ball, ball.targetX, ball.targetY);
               } else {
                  // Actions 36, 37, 43 and 44: speed 3 plus the spin bonus (capped at 3), or 5
                  // plus it for a power shot, then plus 1. The peak ends at lineMargin + 14
                  // because the second assignment replaces the first, and one step moves from the
                  // fall to the rise.
                  int bonus = this.game.selectedProfiles[shooter].spin / 3;
                  if (bonus > 3) {
                     bonus = 3;
                  }

                  ball.height = 15;
                  ball.speed = (byte)(ball.powerShot ? 5 + bonus : 3 + bonus);
                  ++ball.speed;
                  ball.peakHeight = this.lineMargin + 10;
                  ball.peakHeight = this.lineMargin + 14;
                  ball.baseHeight = ball.height;
                  ball.heightRange = ball.peakHeight - ball.height;
                  this.planTrajectory(ball, ball.targetX, ball.targetY);
                  ++ball.riseSteps;
                  ball.fallSteps = (byte)(ball.steps - ball.riseSteps);
               }
            } else {
               // Actions 45 to 50: speed 5 with start and peak both at lineMargin, so heightRange
               // is 0 and, with riseSteps 0, the ball only falls from 20.
               ball.speed = 4;
               ++ball.speed;
               ball.peakHeight = this.lineMargin;
               ball.height = ball.peakHeight;
               ball.baseHeight = ball.height;
               ball.heightRange = ball.peakHeight - ball.height;
               this.planTrajectory(ball, ball.targetX, ball.targetY);
               ball.riseSteps = 0;
               ball.fallSteps = ball.steps;
            }
         } else {
            // Actions 34, 35, 41, 42, 51 and 52: a slow 3 plus the power bonus with no extra 1,
            // the highest arc (peak lineMargin + 55 after the second assignment) and one extra
            // rising step.
            int bonus = this.game.selectedProfiles[shooter].power / 3;
            if (bonus >= 3) {
               bonus = 2;
            }

            ball.speed = (byte)(3 + bonus);
            ball.height = 15;
            ball.peakHeight = this.lineMargin + 40;
            ball.peakHeight = this.lineMargin + 55;
            ball.baseHeight = ball.height;
            ball.heightRange = ball.peakHeight - ball.height;
            this.planTrajectory(ball, ball.targetX, ball.targetY);
            ++ball.riseSteps;
            ball.fallSteps = (byte)(ball.steps - ball.riseSteps);
         }
      } else {
         // Actions 32, 33, 39 and 40: speed 4 plus the bonus, or 6 plus it for a power shot, less
         // 1 when the ball was at most 3 pixels high on contact, then plus 1; the peak is
         // lineMargin + 6.
         int lowPenalty = 0;
         int bonus = this.game.selectedProfiles[shooter].power / 3;
         if (bonus >= 3) {
            bonus = 2;
         }

         if (ball.height <= 3) {
            lowPenalty = 1;
         }

         ball.height = 15;
         ball.speed = (byte)((ball.powerShot ? 6 + bonus : 4 + bonus) - lowPenalty);
         ++ball.speed;
         ball.peakHeight = this.lineMargin + 2;
         ball.peakHeight = this.lineMargin + 6;
         ball.baseHeight = ball.height;
         ball.heightRange = ball.peakHeight - ball.height;
         this.planTrajectory(ball, ball.targetX, ball.targetY);
      }

      // A power shot shows streak slot 1 and others hide it; marker slot 0 restarts in mode 0,
      // which follows the ball and then switches to the landing mark.
      if (ball.powerShot) {
         this.game.ballSprites[0][1].visible = 1;
         this.game.ballSprites[0][1].frame = 0;
      } else {
         this.game.ballSprites[0][1].visible = 2;
         this.game.ballSprites[0][1].frame = 0;
      }

      this.game.ballSprites[0][5].visible = 2;
      this.game.ballSprites[0][0].visible = 1;
      this.game.ballSprites[0][0].mode = 0;
      ball.bounces = 0;
   }

   /**
    * Maps the key (the MIDP digit codes 49 to 57 for keys 1 to 9, or keyFire) and the hitter's
    * side, role and courtHalf to one of 24 target slots, then offsets the slot's point by accuracy
    * and shot type. Slots 1 to 12 lie in the half with smaller y and serve side 0, slots 13 to 24
    * serve side 1, and each group of three runs left, centre, right. With dryRun the target is not
    * stored, though aimDirection is still updated.
    */
   public final void computeTarget(PlayerState player, Missile ball, int key, byte shooter, boolean dryRun) {
      int targetX = 0;
      int targetY = 0;
      int insetLeft = 0;
      int insetRight = 0;
      int nearShift = 5;
      int farShift = -8;
      int accuracy = this.game.selectedProfiles[shooter].accuracy;
      int slot = 0;
      int depthNear = 0;
      int depthFar = 0;
      // Landing rows use the ball sprite height b = ballFrames[0][3]: nearEdge lies b below
      // courtTop, upperEdge b/2 below upperLine, lowerEdge b/2 + 2 above lowerLine and farEdge b/2
      // above courtBottom.
      int nearEdge = this.courtTop + this.game.ballFrames[0][3];
      int upperEdge = this.upperLine + (this.game.ballFrames[0][3] >> 1);
      int lowerEdge = this.lowerLine - (this.game.ballFrames[0][3] >> 1) - 2;
      int farEdge = this.courtTop + this.courtHeight - (this.game.ballFrames[0][3] >> 1);
      // The increment sits after &&, so only a power shot gains 1 accuracy, capped at 10.
      if (ball.powerShot && ++accuracy > 10) {
         accuracy = 10;
      }

      // aimDirection records the keypad column: left keys 1, 4, 7 give 2, right keys 3, 6, 9 give
      // 3, centre keys and fire give 1, and any other key leaves the old value.
      if (key != 49 && key != 52 && key != 55) {
         if (key != 51 && key != 54 && key != 57) {
            if (key == 50 || key == 53 || key == 56 || key == this.game.keyFire) {
               this.game.aimDirection = 1;
            }
         } else {
            this.game.aimDirection = 3;
         }
      } else {
         this.game.aimDirection = 2;
      }

      // map the pressed key to one of 24 target slots on the court
      if (key != this.game.keyFire && key != 52 && key != 53 && key != 54) {
         if (key != 49 && key != 50 && key != 51) {
            if (key == 55 || key == 56 || key == 57) {
               if (player.side == 0) {
                  if (key == 55) {
                     slot = 4;
                  } else if (key == 57) {
                     slot = 6;
                  } else {
                     slot = 5;
                  }
               } else if (key == 55) {
                  slot = 19;
               } else if (key == 57) {
                  slot = 21;
               } else {
                  slot = 20;
               }
            }
         } else if (player.role == 0) {
            // The server (role 0) picks its box from courtHalf: 10 to 12 or 7 to 9 for side 0, 16
            // to 18 or 13 to 15 for side 1.
            if (player.side == 0) {
               if (player.courtHalf == 2) {
                  if (key == 49) {
                     slot = 10;
                  } else if (key == 51) {
                     slot = 12;
                  } else {
                     slot = 11;
                  }
               } else if (key == 49) {
                  slot = 7;
               } else if (key == 51) {
                  slot = 9;
               } else {
                  slot = 8;
               }
            } else if (player.courtHalf == 2) {
               if (key == 49) {
                  slot = 16;
               } else if (key == 51) {
                  slot = 18;
               } else {
                  slot = 17;
               }
            } else if (key == 49) {
               slot = 13;
            } else if (key == 51) {
               slot = 15;
            } else {
               slot = 14;
            }
         } else if (player.side == 0) {
            // A receiver hits the whole service line instead: far left, near centre or far right
            // (7, 10, 12 for side 0 and 13, 15, 18 for side 1).
            if (key == 49) {
               slot = 7;
            } else if (key == 51) {
               slot = 12;
            } else {
               slot = 10;
            }
         } else if (key == 49) {
            slot = 13;
         } else if (key == 51) {
            slot = 18;
         } else {
            slot = 15;
         }
      } else if (player.side == 0) {
         if (key == 52) {
            slot = 1;
         } else if (key == 54) {
            slot = 3;
         } else {
            slot = 2;
         }
      } else if (key == 52) {
         slot = 22;
      } else if (key == 54) {
         slot = 24;
      } else {
         slot = 23;
      }

      // Shot type 4 turns key 7 and key 9 into the left and right baseline slots and any other key
      // into the centre baseline slot.
      if (ball.shotType == 4) {
         if (player.side == 0) {
            if (key == 55) {
               slot = 1;
            } else if (key == 57) {
               slot = 3;
            } else {
               slot = 2;
            }
         } else if (key == 55) {
            slot = 22;
         } else if (key == 57) {
            slot = 24;
         } else {
            slot = 23;
         }
      }

      // Shot types 5 and 7 keep only the keypad column and always land in the middle row, slots 4
      // to 6 or 19 to 21.
      if (ball.shotType == 5 || ball.shotType == 7) {
         if (player.side == 0) {
            if (key != 55 && key != 52 && key != 49) {
               if (key != 57 && key != 54 && key != 51) {
                  slot = 5;
               } else {
                  slot = 6;
               }
            } else {
               slot = 4;
            }
         } else if (key != 55 && key != 52 && key != 49) {
            if (key != 57 && key != 54 && key != 51) {
               slot = 20;
            } else {
               slot = 21;
            }
         } else {
            slot = 19;
         }
      }

      // Shot type 6 sends keys 7, 8 and 9 to the baseline row and leaves other keys' slots
      // unchanged.
      if (ball.shotType == 6) {
         if (player.side == 0) {
            if (key == 55) {
               slot = 1;
            } else if (key == 57) {
               slot = 3;
            } else if (key == 56) {
               slot = 2;
            }
         } else if (key == 55) {
            slot = 22;
         } else if (key == 57) {
            slot = 24;
         } else if (key == 56) {
            slot = 23;
         }
      }

      int half;
      // half 2 also covers slot 0, so an unmatched key takes the wider type-2 scatter.
      if (slot >= 1 && slot <= 12) {
         half = 1;
      } else {
         half = 2;
      }

      // Base scatter from accuracy: spread = 2 × (10 - accuracy) and depth = 10 - accuracy, so
      // accuracy 6 gives 8 and 4 and accuracy 10 gives none. Each shot type then reshapes them;
      // type 3 even makes depth grow with accuracy, and type 7 draws all four offsets at random.
      int spread = (10 - accuracy) * 20 / 10;
      int depth = (10 - accuracy) * 10 / 10;
      switch(ball.shotType) {
      case 1:
         nearShift = 4;
         farShift = 0;
         depth = 0;
         break;
      case 2:
         if (half == 2) {
            spread = (10 - accuracy) * 25 / 10;
            depth = (10 - accuracy) * 20 / 10;
         }
         break;
      case 3:
         nearShift = -4;
         farShift = 5;
         spread = (10 - accuracy) * 40 / 10;
         depth = accuracy;
         insetLeft = 3;
         insetRight = 3;
         break;
      case 4:
         depthNear = 4;
         depthFar = 6;
         spread = (10 - accuracy) * 10 / 10;
         depth = 10 - accuracy / 2;
         break;
      case 5:
         depthNear = 3;
         depthFar = 3;
         spread = (10 - accuracy) * 10 / 10;
         depth = 0;
         break;
      case 6:
         nearShift = 0;
         farShift = 0;
         insetLeft = 8;
         insetRight = 8;
         spread = (10 - accuracy) * 20 / 10;
         depth = 0;
         break;
      case 7:
         depthNear = this.renderer.random(2, 15);
         depthFar = this.renderer.random(2, 15);
         spread = this.renderer.random(-40, 40);
         depth = this.renderer.random(-20, 5);
         break;
      default:
         break;
      }

      // Only spread is floored at 0; a negative depth from type 7 moves the row the opposite way.
      if (spread < 0) {
         spread = 0;
      }

      // Rows by slot: baseline slots sit depth + 1 inside the edge less depthNear or depthFar,
      // middle rows half a band from the service line, service-line slots half of depth past the
      // line plus the type's shift. Example: slot 7 with accuracy 6 and shot type 2 has depth 4
      // and nearShift 5, giving upperEdge + 2 + 1 + 5 = upperEdge + 8.
      switch(slot) {
      case 1:
      case 2:
      case 3:
         targetY = nearEdge + (depth + 1) - depthNear;
         break;
      case 4:
      case 5:
      case 6:
         targetY = upperEdge - (this.upperBandH >> 1) + depth;
         break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
         targetY = upperEdge + (depth >> 1) + 1 + nearShift;
         break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
         targetY = lowerEdge - (depth >> 1) - 2 + farShift;
         break;
      case 19:
      case 20:
      case 21:
         targetY = lowerEdge + (this.lowerBandH >> 1) - depth;
         break;
      case 22:
      case 23:
      case 24:
         targetY = farEdge - (depth + 4) + depthFar;
         break;
      default:
         break;
      }

      // Columns by slot: centre slots sit at centerX, edge slots start just inside the rectangle's
      // side and move inward by spread (half of it on the service line) plus any inset. Example:
      // slot 1 with spread 8 and centerX 120 gives 120 - 64 + 2 + 8 = 66.
      switch(slot) {
      case 1:
         targetX = this.game.centerX - (this.shortRectW >> 1) + 2 + spread;
         break;
      case 2:
         targetX = this.game.centerX;
         break;
      case 3:
         targetX = this.game.centerX + (this.shortRectW >> 1) - 2 - spread;
         break;
      case 4:
         targetX = this.game.centerX - (this.shortRectW >> 2) - 10 + spread + insetLeft;
         break;
      case 5:
         targetX = this.game.centerX;
         break;
      case 6:
         targetX = this.game.centerX + (this.shortRectW >> 2) + 15 - spread - insetRight;
         break;
      case 7:
         targetX = this.game.centerX - (this.shortRectW >> 1) + (spread >> 1) + insetLeft + 5;
         break;
      case 8:
         targetX = this.game.centerX - (this.shortRectW >> 2);
         break;
      case 9:
         targetX = this.game.centerX - this.game.ballFrames[0][3];
         break;
      case 10:
         targetX = this.game.centerX + (this.game.ballFrames[0][3] >> 1);
         break;
      case 11:
         targetX = this.game.centerX + (this.shortRectW >> 2);
         break;
      case 12:
         targetX = this.game.centerX + (this.shortRectW >> 1) - (spread >> 1) - insetRight - 5;
         break;
      case 13:
         targetX = this.game.centerX - (this.longRectW >> 1) + (this.game.ballFrames[0][3] + 1 << 1) + (spread >> 1) + insetLeft + 5;
         break;
      case 14:
         targetX = this.game.centerX - (this.longRectW >> 2);
         break;
      case 15:
         targetX = this.game.centerX - this.game.ballFrames[0][3];
         break;
      case 16:
         targetX = this.game.centerX + this.game.ballFrames[0][3];
         break;
      case 17:
         targetX = this.game.centerX + (this.longRectW >> 2);
         break;
      case 18:
         targetX = this.game.centerX + (this.longRectW >> 1) - (this.game.ballFrames[0][3] + 1 << 1) - (spread >> 1) - insetRight - 5;
         break;
      case 19:
         targetX = this.game.centerX - (this.longRectW >> 2) - 10 + spread + insetLeft;
         break;
      case 20:
         targetX = this.game.centerX;
         break;
      case 21:
         targetX = this.game.centerX + (this.longRectW >> 2) + 15 - spread - insetRight;
         break;
      case 22:
         targetX = this.game.centerX - (this.longRectW >> 1) + 2 + spread;
         break;
      case 23:
         targetX = this.game.centerX;
         break;
      case 24:
         targetX = this.game.centerX + (this.longRectW >> 1) - 2 - spread;
         break;
      default:
         break;
      }

      // Only a live call stores targetSlot, which aimShot's error step reads to tell the left,
      // centre and right columns apart.
      if (!dryRun) {
         ball.targetX = targetX;
         ball.targetY = targetY;
         ball.targetSlot = (byte)slot;
      }

   }

   /**
    * Serve state machine for the automated server, one step per call. Phase 0 shuffles up to
    * phaseTarget (random 2 to 5) times, choosing stance 53, 54 or 55 whenever countdown runs out;
    * phase 1 holds stance 53 and charges the meter until countdown or the variant's meter
    * threshold stops it; phase 2 feeds updateStrikeSequence, which tosses and swings. countdown
    * drops by one at the end of every call.
    */
   public final void runComputerServe(PlayerState player) {
      if (this.pointPhase == 0) {
         if (this.phaseCounter <= 0) {
            this.phaseTarget = (byte)this.renderer.random(2, 5);
            ++this.phaseCounter;
            this.countdown = (byte)this.renderer.random(10, 15);
         } else if (this.phaseTarget >= this.phaseCounter) {
            if (this.countdown <= 0) {
               this.countdown = (byte)this.renderer.random(8, 12);
               player.action = (byte)this.renderer.random(53, 55);
               ++this.phaseCounter;
            }

            // A shuffle (54 or 55) moves markerState from 1 to 2.
            if ((player.action == 55 || player.action == 54) && this.game.markerState == 1) {
               this.game.markerState = 2;
            }
         } else {
            ++this.pointPhase;
            this.phaseCounter = 0;
            this.countdown = (byte)this.renderer.random(7, 18);
            // variant is random(0, 20) % 4 + 1; a roll above 3 from random(0, 2 × (opponentLevel +
            // 4)) lifts 1 or 2 to 3, and opponentLevel 0 is not allowed 4.
            this.variant = (byte)(this.renderer.random(0, 20) % 4 + 1);
            if (this.renderer.random(0, (this.game.opponentLevel + 4) * 2) > 3 && this.variant < 3) {
               this.variant = 3;
            }

            if (this.variant == 4 && this.game.opponentLevel == 0) {
               this.variant = 3;
            }

            this.phaseTarget = 1;
         }
      } else if (this.pointPhase == 1) {
         // Phase 1 lasts while phaseCounter is at most 1: each call with countdown at or below 0
         // adds one, so two such calls pass before the next one moves to phase 2.
         if (this.phaseTarget >= this.phaseCounter) {
            if (this.game.markerState == 1 && this.game.markerState == 1) {
               this.game.markerState = 2;
            }

            player.action = 53;
            this.chargeServeMeter((byte)1);
            // Variants 3 and 4 end the charge early by zeroing countdown once the meter passes
            // meterMax / 2 - 4 or meterMax - 7.
            if (this.game.meterValue > (this.game.meterMax >> 1) - 4 && this.variant == 3) {
               this.countdown = 0;
            } else if (this.game.meterValue > this.game.meterMax - 7 && this.variant == 4) {
               this.countdown = 0;
            }

            if (this.countdown <= 0) {
               ++this.phaseCounter;
            }
         } else {
            ++this.pointPhase;
            this.phaseCounter = 0;
            this.phaseTarget = 1;
         }
      } else if (this.pointPhase == 2 && this.phaseTarget >= this.phaseCounter) {
         // Phase 2 starts with phaseCounter 0 and phaseTarget 1, so it keeps calling
         // updateStrikeSequence until updatePlayer resets the phase at the end of the serve swing.
         this.updateStrikeSequence(player, player.side, (byte)1);
      }

      --this.countdown;
   }

   /**
    * Chooses a walking action from a ballDistance zone: zone 2 or not moving stops (0), zones 0, 1
    * and 3 give the vertical walks 7 (up) or 8 (down), with side 0 moving toward the ball taking
    * the opposite one. With toward false the vertical walk becomes a diagonal or sideways step
    * picked by side and facing; for example side 1, facing 3, zone 3 gives 8 and then 6, which
    * updatePlayer moves right and down.
    */
   public final void setAnimation(PlayerState player, int zone, boolean toward, boolean moving) {
      if (moving) {
         if (zone != 3 && zone != 1) {
            if (zone == 0) {
               if (player.side == 1 || !toward) {
                  player.action = 7;
               }

               if (toward && player.side == 0) {
                  player.action = 8;
               }
            } else {
               player.action = 0;
            }
         } else {
            if (player.side == 1 || !toward) {
               player.action = 8;
            }

            if (toward && player.side == 0) {
               player.action = 7;
            }
         }
      } else {
         player.action = 0;
      }

      if (!toward) {
         if (player.side == 1) {
            if (player.action == 8) {
               player.action = player.facing == 3 ? (byte)6 : (byte)3;
            }

            if (player.action == 7) {
               player.action = player.facing == 3 ? (byte)5 : (byte)2;
            }

            if (player.action == 0) {
               player.action = player.facing == 3 ? (byte)4 : (byte)1;
            }
         } else {
            if (player.action == 8) {
               player.action = player.facing == 4 ? (byte)5 : (byte)2;
            }

            if (player.action == 7) {
               player.action = player.facing == 4 ? (byte)6 : (byte)3;
            }

            if (player.action == 0) {
               player.action = player.facing == 4 ? (byte)4 : (byte)1;
            }
         }
      }

   }

   /**
    * Picks the automated player's action: the serve routine while it serves, otherwise
    * chooseTarget against playerOne, but only while the ball is active and no match event runs.
    */
   public final void decideMove(PlayerState player, Missile ball) {
      if (player.role == 0) {
         this.runComputerServe(player);
      } else if (ball.active != 0 && this.game.matchEvent == 0) {
         this.chooseTarget(player, this.game.playerOne);
      }

   }

   /**
    * Rally logic for the automated player. While the other side hit last, it predicts its row and
    * landing zones, walks or lunges toward the intercept, takes a ready pose when the ball will
    * land at its row, picks a key and power for the return and swings; once its own side has hit,
    * it drifts back toward centre. One roll from random(0, 120) feeds several decisions through
    * roll/10, roll/6 and roll/8.
    */
   public final void chooseTarget(PlayerState player, PlayerState opponent) {
      int roll = this.renderer.random(0, 120);
      if (this.game.balls[0].lastHitter != player.side) {
         // An unbounced type 4 or 7 ball uses offsets 3 and -15 (signs flipped for side 1) instead
         // of 4 and 10, so the player reads the landing row as nearer.
         if (this.game.balls[0].shotType != 4 && this.game.balls[0].shotType != 7 || this.game.balls[0].bounces != 0) {
            player.rowZone = this.ballDistance(player, player.side == 0 ? this.game.balls[0].y + 4 : this.game.balls[0].y - 4);
            player.targetZone = this.ballDistance(player, player.side == 0 ? this.game.balls[0].targetY + 10 : this.game.balls[0].targetY - 10);
         } else {
            player.rowZone = this.ballDistance(player, player.side == 0 ? this.game.balls[0].y + 3 : this.game.balls[0].y - 3);
            player.targetZone = this.ballDistance(player, player.side == 0 ? this.game.balls[0].targetY - 15 : this.game.balls[0].targetY + 15);
         }

         // intercept may already switch the action to a lunge (51 or 52) here.
         int interceptX = this.intercept(player, player.rowZone, (byte)1);
         // Different roles mean a serve is under way; while the opponent swings its serve (57), an
         // idle or walking player heads for a row 9 pixels behind its own service line.
         if (player.role != opponent.role) {
            if (player.action <= 8 && opponent.action == 57) {
               this.setAnimation(player, this.ballDistance(player, player.side == 0 ? this.lowerLine + 9 : this.upperLine - 9), true, true);
            }
         } else if (this.decisionTimer > 0) {
            --this.decisionTimer;
         } else if (player.action <= 8) {
            // Once decisionTimer is spent, a player whose row zone is 0 stops, and any other walks
            // toward its target zone when random(0, 10) is below 6 + opponentLevel.
            if (player.rowZone == 0 && player.action < 32) {
               player.action = 0;
            } else if (player.action <= 8) {
               int chance = 6 + this.game.opponentLevel;
               if (this.renderer.random(0, 10) < chance) {
                  this.setAnimation(player, player.targetZone, false, true);
               }
            }
         }

         // Target zone 2 means the ball will land at this row. offsetToRange(x - 6, 12,
         // interceptX) is 0 for an intercept between x - 6 and x and grows outside that; within 10
         // of it, a player not yet swinging (action 31 or less) takes a ready pose.
         if (player.targetZone == 2) {
            int offset = this.offsetToRange(player.x - 6, 12, interceptX);
            if (this.renderer.abs(offset) <= 10) {
               int skilled = 0;
               if (player.action <= 31) {
                  if (player.action <= 24) {
                     player.frame = 0;
                  }

                  // The default ready pose is 25 or 26 by facing; 29 or 30 replaces it when the
                  // opponent is within 5 pixels inside a baseline or beyond it and roll is at
                  // least 90.
                  if (player.facing == 3) {
                     player.action = 26;
                  } else {
                     player.action = 25;
                  }

                  if ((opponent.y < this.courtTop + 5 || opponent.y > this.courtTop + this.courtHeight - 5) && roll / 10 > 8) {
                     if (player.facing == 3) {
                        player.action = 30;
                     } else {
                        player.action = 29;
                     }
                  }

                  // skilled is set when 2 × opponentLevel beats roll/10. threshold is 10 -
                  // opponentLevel against a power shot and 7 - opponentLevel otherwise; beating
                  // roll/6, or a skilled player facing an opponent at the net, gives pose 27 or
                  // 28.
                  if (this.game.opponentLevel * 2 > roll / 10) {
                     skilled = 1;
                  }

                  int threshold;
                  if (this.game.balls[0].powerShot) {
                     threshold = 10 - this.game.opponentLevel;
                  } else {
                     threshold = 7 - this.game.opponentLevel;
                  }

                  if (opponent.atNet && skilled != 0 || threshold > roll / 6) {
                     if (player.facing == 3) {
                        player.action = 28;
                     } else {
                        player.action = 27;
                     }
                  }

                  // An unbounced type 4 or 7 ball always gets pose 31.
                  if ((this.game.balls[0].shotType == 4 || this.game.balls[0].shotType == 7) && this.game.balls[0].bounces == 0) {
                     player.action = 31;
                  }

                  // It is playerTwo that updateStrike slides toward the intercept here.
                  this.updateStrike(this.game.playerTwo, this.game.balls[0].y, (byte)1);
               }
            }

            // At opponentLevel 0 repeatCount is cut to 1 and powerShot cleared on every call,
            // which keeps this player below updatePlayer's charge limit of 4.
            if (this.game.opponentLevel == 0) {
               if (player.repeatCount > 1) {
                  player.repeatCount = 1;
               }

               this.game.balls[0].powerShot = false;
            }

            if (this.game.playMode == 0 && this.game.matchEvent == 0) {
               if (this.canReach(player, this.game.balls[0], 0, 1)) {
                  if (player.action < 32) {
                     // targetSlot 0 means no key has been picked for this contact yet: the ready
                     // pose picks the keypad row (29/30 the service line, 25/26 the baseline,
                     // others the middle row) and a random column.
                     if (this.game.balls[0].targetSlot == 0) {
                        if (player.action != 29 && player.action != 30) {
                           if (player.action != 25 && player.action != 26) {
                              this.game.selectedKey = (byte)this.renderer.random(55, 57);
                           } else {
                              this.game.selectedKey = (byte)this.renderer.random(52, 54);
                           }
                        } else {
                           this.game.selectedKey = (byte)this.renderer.random(49, 51);
                        }

                        // Levels 0 and 1 fall back to the centre column and drop any charge when
                        // roll/10 is below 9 - 2 × opponentLevel. Higher levels may move the key
                        // to the column on playerOne's side of centre, and may set repeatCount 4
                        // and swingRepeat 3, which charge the shot and pick the stronger swing.
                        if (this.game.opponentLevel <= 1) {
                           if (roll / 10 < 9 - this.game.opponentLevel * 2) {
                              if (this.game.selectedKey != 49 && this.game.selectedKey != 51) {
                                 if (this.game.selectedKey != 55 && this.game.selectedKey != 57) {
                                    this.game.selectedKey = 53;
                                 } else {
                                    this.game.selectedKey = 56;
                                 }
                              } else {
                                 this.game.selectedKey = 50;
                              }

                              player.repeatCount = 0;
                              this.game.ballSprites[0][5].visible = 2;
                              this.game.balls[0].powerShot = false;
                           }
                        } else {
                           if (this.game.opponentLevel * 2 > roll / 6) {
                              if (this.game.selectedKey == 53) {
                                 if (this.game.centerX < this.game.playerOne.x) {
                                    this.game.selectedKey = 54;
                                 } else {
                                    this.game.selectedKey = 52;
                                 }
                              } else if (this.game.selectedKey == 56) {
                                 if (this.game.centerX < this.game.playerOne.x) {
                                    this.game.selectedKey = 57;
                                 } else {
                                    this.game.selectedKey = 55;
                                 }
                              } else if (this.game.centerX < this.game.playerOne.x) {
                                 this.game.selectedKey = 51;
                              } else {
                                 this.game.selectedKey = 49;
                              }
                           }

                           if (this.game.opponentLevel * 2 > roll / 8) {
                              player.repeatCount = 4;
                              player.swingRepeat = 3;
                           }
                        }
                     }

                     // Ready poses become swings: 25 to 30 add 7 (32 to 37) or, after two or more
                     // held cycles, 14 (39 to 44), and 31 becomes 38.
                     if (player.action >= 25 && player.action <= 31) {
                        if (player.action != 31 && player.action != 38) {
                           player.action = (byte)(player.swingRepeat < 2 ? player.action + 7 : player.action + 14);
                        } else {
                           player.action = 38;
                        }
                     }
                  }

                  // During a swing (action 32 or more, or 38 past its second frame) the ball is
                  // struck when random(0, 20) is below 16 + opponentLevel/2, less 3 for a type 5
                  // ball or a lunge, and at least two frames remain; a selectedKey of 0 falls back
                  // to 53.
                  if (player.frame > 0 && (player.action == 38 && player.frame > 1 || player.action >= 32)) {
                     int penalty = 0;
                     if (this.game.balls[0].shotType == 5 || player.action == 51 || player.action == 52) {
                        penalty = 3;
                     }

                     int chance = 16 + this.game.opponentLevel / 2 - penalty;
                     if (this.renderer.random(0, 20) < chance && player.frame < player.frameCount - 2) {
                        if (this.game.selectedKey == 0) {
                           this.game.selectedKey = 53;
                        }

                        this.aimShot(player, this.game.balls[0], player.side, (byte)1);
                     }
                  }

                  // Clearing targetSlot lets the next contact pick a fresh key; aimShot's
                  // same-side check keeps this contact from being struck again.
                  this.game.balls[0].targetSlot = 0;
                  if (this.game.ballSprites[0][5].visible == 1) {
                     this.game.ballSprites[0][5].visible = 2;
                  }
               }
            } else {
               // Outside normal play (playMode not 0 or a match event running) a player whose row
               // matches just stands.
               player.action = 0;
            }
         }

         return;
      }

      // Recovery after its own side's hit: for levels above 1, decisionTimer 1 to 5 and a move
      // when random(0, 15) is below 3 + 2 × opponentLevel, with a 20-pixel margin; otherwise 4 to
      // 9, random(0, 16) below 3 and a 30-pixel margin. An idle player outside the margin steps
      // back toward centre with action 4 (right) or 1 (left).
      if (this.game.opponentLevel > 1) {
         this.decisionTimer = (byte)this.renderer.random(1, 5);
         if (player.action == 0) {
            int chance = 3 + this.game.opponentLevel * 2;
            if (this.renderer.random(0, 15) < chance) {
               if (player.x < this.game.centerX - 20) {
                  player.action = 4;
               } else if (player.x > this.game.centerX + 20) {
                  player.action = 1;
               } else {
                  player.action = 0;
               }
            }
         }
      } else {
         this.decisionTimer = (byte)this.renderer.random(4, 9);
         if (player.action == 0) {
            if (this.renderer.random(0, 16) < 3) {
               if (player.x > this.game.centerX + 30) {
                  player.action = 1;
                  return;
               }

               if (player.x < this.game.centerX - 30) {
                  player.action = 4;
               }
            }
         }
      }

   }

   /**
    * During match events 4, 5, 15 and 16 a nonzero endAction, which awardPoint sets for events 15
    * and 16, replaces the chosen action; updatePlayer calls this first so its pose tables see the
    * forced action.
    */
   public final void applyForcedState(PlayerState player) {
      if ((this.game.matchEvent == 4 || this.game.matchEvent == 5 || this.game.matchEvent == 15 || this.game.matchEvent == 16) && player.endAction != 0) {
         player.action = player.endAction;
      }

   }

   /**
    * Drives a fetching sprite: while the ball is stuck at the net after moving toward smaller y
    * (netHit 2) and a match event runs, the sprite walks right 5 pixels a call (mode 4) until its
    * x reaches the ball's, then stands; once there with more than two bounces, the ball is set to
    * active 2.
    */
   public final void updateBallBoy(Dialog sprite, Missile ball) {
      if (ball.netHit == 2 && this.game.matchEvent != 0) {
         sprite.mode = 4;
         if (sprite.x >= ball.x) {
            sprite.mode = 0;
            if (ball.bounces > 2 && sprite.x >= ball.x) {
               ball.active = 2;
            }
         }
      } else {
         sprite.mode = 0;
      }

      // A mode change restarts the animation.
      sprite.frame = sprite.mode != sprite.lastMode ? 0 : sprite.frame;
      // Standing takes y and frame from crowdPositions row 6, the row resetPositions passes to
      // initSprites, but keeps the walked x.
      if (sprite.mode == 0) {
         int frame = this.game.crowdPositions[6][2];
         sprite.frameIndex = (byte)frame;
         sprite.y = this.game.crowdPositions[6][1];
         sprite.width = this.game.crowdFrames[frame][2];
         sprite.height = this.game.crowdFrames[frame][3];
         sprite.anchorX = 0;
         sprite.anchorY = sprite.y;
      } else if (sprite.mode == 4) {
         // Walking cycles six poses shown for two calls each; at the last index frame is set to 0
         // and then incremented, so the loop resumes at 1.
         byte[] frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
         sprite.frameIndex = frames[sprite.frame];
         this.moveX = 5;
         this.moveY = 0;
         sprite.frameCount = (byte)frames.length;
         sprite.width = this.game.ballBoyFrames[sprite.frameIndex][2];
         sprite.height = this.game.ballBoyFrames[sprite.frameIndex][3];
         sprite.x += this.moveX;
         sprite.y += this.moveY;
         sprite.drawX = sprite.x - this.game.ballBoyTable[sprite.frameIndex];
         sprite.drawY = sprite.y;
         if (sprite.frameCount - 1 == sprite.frame) {
            sprite.frame = 0;
         }

         ++sprite.frame;
      }

      sprite.lastMode = sprite.mode;
   }

   /**
    * Two-step bonus in gameMode 1 outside practice: a call that finds eventScore above
    * eventThreshold sets pending, and the next call grants one skill point and clears the score.
    */
   public final void updateEventBonus() {
      if (this.game.gameMode == 1 && !this.game.practiceMode) {
         if (this.pending) {
            ++this.game.skillPoints;
            this.eventScore = 0;
            this.pending = false;
            return;
         }

         if (this.eventScore > this.eventThreshold) {
            this.pending = true;
         }
      }

   }

   /**
    * Advances one player by one animation frame: picks the pose and displacement for the current
    * action, applies pushes, damping and freezes, moves and clamps the player, and updates the
    * repeat counters behind runs, charged shots and stronger swings. dryRun skips adding the
    * displacement and the vertical clamp but still advances frames and counters. frame ends at
    * frameCount after the last pose and several tables are exactly that long, so animatePlayer
    * must wrap it before the next call.
    */
   public final void updatePlayer(PlayerState player, Missile ball, int side, byte shooter, boolean dryRun) {
      this.applyForcedState(player);
      // A changed action restarts at frame 0 with no repeats.
      player.frame = player.action != player.lastAction ? 0 : player.frame;
      player.repeatCount = player.action != player.lastAction ? 0 : player.repeatCount;
      // speedBonus is speed / 3 capped at 3, so speed 6 adds 2 and speed 9 or 10 adds 3 to each
      // walking step.
      int speedBonus = this.game.selectedProfiles[shooter].speed / 3;
      if (speedBonus >= 3) {
         speedBonus = 3;
      }

      // A walk (actions 1 to 8) starting without a queued hit skips its four wind-up frames; the
      // queued hit is consumed either way.
      if (player.action >= 1 && player.action <= 8 && player.frame == 0) {
         if (!player.hitQueued) {
            player.frame = 4;
         }

         player.hitQueued = false;
      }

      // Each case sets frameIndex into playerFrames, frameCount and the per-frame move;
      // repeatCount above 0 at frame 0 skips the start of a looping animation when the same action
      // carries on.
      switch(player.action) {
      case 0:
         player.frameIndex = (new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 12;
         break;
      case 1:
      case 2:
      case 3: {
         // Left walks move 2 + speedBonus for the first four frames and 4 + speedBonus after;
         // action 2 adds upward and action 3 downward motion of 3 + speedBonus.
         byte[] frames = new byte[]{3, 3, 4, 4, 5, 6, 7, 8, 9, 10};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 4;
         }

         player.frameIndex = frames[player.frame];
         this.moveX = player.frame < 4 ? -(2 + speedBonus) : -(4 + speedBonus);
         this.moveY = 0;
         if (player.action == 2) {
            this.moveY = player.frame < 4 ? -(3 + speedBonus) : -(3 + speedBonus);
         } else if (player.action == 3) {
            this.moveY = player.frame < 4 ? 3 + speedBonus : 3 + speedBonus;
         }

         player.frameCount = 10;
         break;
      }
      case 4:
      case 5:
      case 6: {
         byte[] frames = new byte[]{3, 3, 4, 4, 11, 12, 13, 14, 15, 16};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 4;
         }

         player.frameIndex = frames[player.frame];
         this.moveX = player.frame < 4 ? 2 + speedBonus : 4 + speedBonus;
         this.moveY = 0;
         if (player.action == 5) {
            this.moveY = player.frame < 4 ? -(3 + speedBonus) : -(3 + speedBonus);
         } else if (player.action == 6) {
            this.moveY = player.frame < 4 ? 3 + speedBonus : 3 + speedBonus;
         }

         player.frameCount = 10;
         break;
      }
      case 7: {
         byte[] frames = new byte[]{3, 3, 4, 4, 17, 18, 19, 20, 21, 22};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 4;
         }

         player.frameIndex = frames[player.frame];
         this.moveX = 0;
         this.moveY = player.frame < 4 ? -(2 + speedBonus) : -(3 + speedBonus);
         player.frameCount = 10;
         break;
      }
      case 8: {
         byte[] frames = new byte[]{3, 3, 4, 4, 23, 24, 25, 26, 27, 28};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 4;
         }

         player.frameIndex = frames[player.frame];
         this.moveX = 0;
         this.moveY = player.frame < 4 ? 2 + speedBonus : 3 + speedBonus;
         player.frameCount = 10;
         break;
      }
      // Runs 9 to 16 use only the first four poses of their six-entry tables at full speed;
      // animatePlayer then chains each into the slow step 8 codes higher.
      case 9:
      case 10:
      case 11:
         player.frameIndex = (new byte[]{5, 6, 7, 8, 9, 10})[player.frame];
         this.moveX = -(4 + speedBonus);
         this.moveY = 0;
         if (player.action == 10) {
            this.moveY = -(3 + speedBonus);
         } else if (player.action == 11) {
            this.moveY = 3 + speedBonus;
         }

         player.frameCount = 4;
         break;
      case 12:
      case 13:
      case 14:
         player.frameIndex = (new byte[]{11, 12, 13, 14, 15, 16})[player.frame];
         this.moveX = 4 + speedBonus;
         this.moveY = 0;
         if (player.action == 13) {
            this.moveY = -(3 + speedBonus);
         } else if (player.action == 14) {
            this.moveY = 3 + speedBonus;
         }

         player.frameCount = 4;
         break;
      case 15:
         player.frameIndex = (new byte[]{17, 18, 19, 20, 21, 22})[player.frame];
         this.moveX = 0;
         this.moveY = -(3 + speedBonus);
         player.frameCount = 4;
         break;
      case 16:
         player.frameIndex = (new byte[]{23, 24, 25, 26, 27, 28})[player.frame];
         this.moveX = 0;
         this.moveY = 3 + speedBonus;
         player.frameCount = 4;
         break;
      // Slow steps 17 to 24 move 2 pixels and clear repeatCount past frame 2.
      case 17:
      case 18:
      case 19:
         player.frameIndex = (new byte[]{52, 52, 53, 53})[player.frame];
         this.moveX = -2;
         this.moveY = 0;
         if (player.action == 18) {
            this.moveY = player.frame < 4 ? -2 : -2;
         } else if (player.action == 19) {
            this.moveY = player.frame < 4 ? 2 : 2;
         }

         player.frameCount = 4;
         if (player.repeatCount > 0 && player.frame > 2) {
            player.repeatCount = 0;
         }
         break;
      case 20:
      case 21:
      case 22:
         player.frameIndex = (new byte[]{55, 55, 56, 56})[player.frame];
         this.moveX = 2;
         this.moveY = 0;
         if (player.action == 21) {
            this.moveY = player.frame < 4 ? -2 : -2;
         } else if (player.action == 22) {
            this.moveY = player.frame < 4 ? 2 : 2;
         }

         player.frameCount = 4;
         if (player.repeatCount > 0 && player.frame > 2) {
            player.repeatCount = 0;
         }
         break;
      case 23:
      case 24:
         player.frameIndex = (new byte[]{4, 4, 4, 4})[player.frame];
         this.moveX = 0;
         this.moveY = player.action == 23 ? -2 : 2;
         player.frameCount = 4;
         if (player.repeatCount > 0 && player.frame > 2) {
            player.repeatCount = 0;
         }
         break;
      // Ready poses 25 to 31 stand still; a held pose resumes at frame 2 (1 for pose 31), and
      // comboStage 2 also skips to frame 2 for 25 to 30.
      case 25:
      case 27:
      case 29: {
         byte[] frames = new byte[]{42, 42, 43, 43};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 2;
         }

         if (this.game.comboStage == 2 && player.frame == 0) {
            player.frame = 2;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 4;
         break;
      }
      case 26:
      case 28:
      case 30: {
         byte[] frames = new byte[]{47, 47, 48, 48};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 2;
         }

         if (this.game.comboStage == 2 && player.frame == 0) {
            player.frame = 2;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 4;
         break;
      }
      case 31: {
         byte[] frames = new byte[]{36, 37, 37};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 1;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 3;
         break;
      }
      case 32:
      case 34:
      case 36:
         player.frameIndex = (new byte[]{70, 70, 71, 71, 72, 72})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 6;
         break;
      case 33:
      case 35:
      case 37:
         player.frameIndex = (new byte[]{73, 73, 74, 74, 75, 75})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 6;
         break;
      // Action 38 also ends any push.
      case 38:
         player.frameIndex = (new byte[]{38, 39, 39, 40, 40, 41, 41})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 7;
         player.pushTimer = 0;
         break;
      case 39:
      case 41:
      case 43:
         player.frameIndex = (new byte[]{44, 44, 45, 45, 46, 46})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 6;
         break;
      case 40:
      case 42:
      case 44:
         player.frameIndex = (new byte[]{49, 49, 50, 50, 51, 51})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 6;
         break;
      case 45:
      case 47:
      case 49: {
         byte[] frames = new byte[]{78, 78, 79, 79, 79};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 2;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 5;
         break;
      }
      case 46:
      case 48:
      case 50: {
         byte[] frames = new byte[]{76, 76, 77, 77, 77};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 2;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 5;
         break;
      }
      // Lunges move 12 pixels on frame 0, slide 2 on frames 1 to 5 and stop for the rest of their
      // 13 frames; the damping step below skips them.
      case 51:
         player.frameIndex = (new byte[]{58, 58, 59, 59, 59, 59, 59, 60, 60, 61, 61, 62, 62})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         if (player.frame == 0) {
            this.moveX = -12;
         } else if (player.frame > 5) {
            this.moveX = 0;
         } else {
            this.moveX = -2;
         }

         player.frameCount = 13;
         break;
      case 52:
         player.frameIndex = (new byte[]{63, 63, 64, 64, 64, 64, 64, 65, 65, 66, 66, 67, 67})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         if (player.frame == 0) {
            this.moveX = 12;
         } else if (player.frame > 5) {
            this.moveX = 0;
         } else {
            this.moveX = 2;
         }

         player.frameCount = 13;
         break;
      // Serve stance: 54 shuffles left and 55 right by 3 on odd frames only, and 53 is a one-frame
      // still pose.
      case 53:
      case 54:
      case 55:
         player.frameIndex = (new byte[]{29, 29, 30, 30, 31, 31, 32, 32, 68, 68, 69, 69})[player.frame];
         this.moveX = player.action == 54 ? -3 : 3;
         if (player.frame % 2 == 0) {
            this.moveX = 0;
         }

         this.moveY = 0;
         player.frameCount = 12;
         if (player.action == 53) {
            this.moveX = 0;
            player.frameIndex = 29;
            player.frameCount = 1;
         }
         break;
      // Toss: frame 1 raises serveTossed and serveTossDrawn on the canvas.
      case 56: {
         byte[] frames = new byte[]{33, 33, 34, 34, 35, 35, 36, 36, 37, 37};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 9;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 10;
         if (player.frame == 1) {
            this.game.serveTossed = true;
            this.game.serveTossDrawn = true;
         }
         break;
      }
      // Serve swing: past frame 6 the player takes the rally role and idles, and for shooter 1 the
      // serve state machine and targetSlot restart.
      case 57:
         player.frameIndex = (new byte[]{38, 38, 39, 39, 40, 40, 41, 41})[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 8;
         if (player.frame > player.frameCount - 2) {
            player.role = 1;
            player.action = 0;
            if (shooter == 1) {
               this.pointPhase = 0;
               this.phaseCounter = 0;
               this.countdown = 0;
               ball.targetSlot = 0;
            }
         }
         break;
      // End-of-set poses 58 to 61, reached through endAction, animate in place.
      case 58: {
         byte[] frames = new byte[]{80, 80, 81, 81, 82, 82, 83, 83, 84, 84, 85, 85, 86, 86, 87, 87};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 14;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 16;
         break;
      }
      case 59: {
         byte[] frames = new byte[]{88, 88, 89, 89, 90, 90};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 4;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 6;
         break;
      }
      case 60: {
         byte[] frames = new byte[]{91, 91, 92, 92, 93, 93, 94, 94};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 2;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 8;
         break;
      }
      case 61: {
         byte[] frames = new byte[]{95, 95, 96, 96, 97, 97};
         if (player.repeatCount > 0 && player.frame == 0) {
            player.frame = 4;
         }

         player.frameIndex = frames[player.frame];
         this.moveY = 0;
         this.moveX = 0;
         player.frameCount = 6;
         break;
      }
      default:
         break;
      }

      // While pushTimer is 0 or more, a player in actions 25 to 44 is moved 2 pixels by
      // pushDirection instead: codes 1 to 3 and 9 to 11 go left, 4 to 6 and 12 to 14 right, 2, 5,
      // 7, 10, 13 and 15 up, and 3, 6, 8, 11, 14 and 16 down. The timer stops at -1.
      if (player.pushTimer >= 0) {
         if (player.action >= 25 && player.action <= 44) {
            if (player.pushDirection != 9 && player.pushDirection != 10 && player.pushDirection != 11 && player.pushDirection != 1 && player.pushDirection != 2 && player.pushDirection != 3) {
               if (player.pushDirection == 12 || player.pushDirection == 13 || player.pushDirection == 14 || player.pushDirection == 4 || player.pushDirection == 5 || player.pushDirection == 6) {
                  this.moveX = 2;
               }
            } else {
               this.moveX = -2;
            }

            if (player.pushDirection != 10 && player.pushDirection != 13 && player.pushDirection != 15 && player.pushDirection != 2 && player.pushDirection != 5 && player.pushDirection != 7) {
               if (player.pushDirection == 11 || player.pushDirection == 14 || player.pushDirection == 16 || player.pushDirection == 3 || player.pushDirection == 6 || player.pushDirection == 8) {
                  this.moveY = 2;
               }
            } else {
               this.moveY = -2;
            }
         }

         --player.pushTimer;
      }

      // moveRepeat counts completed cycles of the same walk; guideBall upgrades a walk to a run
      // once it reaches 3 + itemLevels[1].
      if (player.action >= 1 && player.action <= 8) {
         if (player.moveAction == player.action) {
            if (player.frameCount - 1 == player.frame) {
               ++player.moveRepeat;
            }
         } else {
            player.moveAction = player.action;
            player.moveRepeat = 0;
         }
      }

      // The automated side (side 1 or shooter 1) loses 1 pixel of horizontal speed except while
      // lunging: -5 becomes -4 and 1 becomes 0.
      if ((side == 1 || shooter == 1) && player.action != 51 && player.action != 52) {
         if (this.moveX < 0) {
            ++this.moveX;
         } else if (this.moveX > 0) {
            --this.moveX;
         }
      }

      // swingRepeat counts completed cycles of one ready pose; from 2 on, the release picks the
      // stronger swing (+14).
      if (player.action >= 25 && player.action <= 31) {
         if (player.swingAction == player.action) {
            if (player.frameCount - 1 == player.frame) {
               ++player.swingRepeat;
            }
         } else {
            player.swingAction = player.action;
            player.swingRepeat = 0;
         }
      }

      // Size follows the pose, and actions 31 and 38 are held in place.
      player.width = this.game.playerFrames[player.side][player.frameIndex][2];
      player.height = this.game.playerFrames[player.side][player.frameIndex][3];
      if (player.action == 31 || player.action == 38) {
         this.moveX = 0;
         this.moveY = 0;
      }

      if (!dryRun) {
         player.x += this.moveX;
         player.y += this.moveY;
      }

      // the server stays inside the serving half of the baseline
      if (player.role == 0) {
         // Side 0 serving from courtHalf 3 may stand between centerX + width/2 and the long
         // rectangle's right side, otherwise between its left side and centerX; side 1 uses the
         // short rectangle. Coming within 7 pixels of either limit snaps x back to serveX and
         // stops a shuffle.
         int rightLimit;
         int leftLimit;
         if (player.side == 0) {
            if (player.courtHalf == 3) {
               rightLimit = this.longRectX + this.longRectW;
               leftLimit = this.game.centerX + (player.width >> 1);
            } else {
               rightLimit = this.game.centerX;
               leftLimit = this.longRectX + (player.width >> 1);
            }
         } else if (player.courtHalf == 3) {
            rightLimit = this.shortRectX + this.shortRectW - 5;
            leftLimit = this.game.centerX + (player.width >> 1);
         } else {
            rightLimit = this.game.centerX;
            leftLimit = this.shortRectX + (player.width >> 1);
         }

         if (player.x < leftLimit + 7 || player.x > rightLimit - 7) {
            player.x = player.serveX;
            if (player.action == 55 || player.action == 54) {
               player.action = 53;
            }
         }
      } else if (player.x < 0) {
         // Players not serving are only kept on screen horizontally.
         player.x = 0;
      } else if (player.x > this.game.width - 1) {
         player.x = this.game.width - 1;
      }

      // Vertical clamps: side 1 stays between topLimit and nearLimit, side 0 between a quarter of
      // its standing height below courtEdgeY and the screen height.
      if (!dryRun) {
         if (side == 1) {
            if (player.y < this.game.topLimit) {
               player.y = this.game.topLimit;
            } else if (player.y > this.nearLimit) {
               player.y = this.nearLimit;
            }
         } else {
            int footOffset = this.game.playerFrames[side][0][3] / 4;
            if (player.y < this.courtEdgeY + footOffset) {
               player.y = this.courtEdgeY + footOffset;
            } else if (player.y > this.game.height) {
               player.y = this.game.height;
            }
         }
      }

      player.drawX = player.x - this.game.playerOffsets[player.side][player.frameIndex];
      player.drawY = player.y;
      ++player.frame;
      player.atNet = false;
      // atNet spans nearLimit - lineMargin/2 to that plus 2 × lineMargin, 168 to 208 in the
      // layoutCourt example; chooseTarget reads it for the opponent.
      if (player.y >= this.nearLimit - (this.lineMargin >> 1) && player.y <= this.nearLimit - (this.lineMargin >> 1) + (this.lineMargin << 1)) {
         player.atNet = true;
      }

      // repeatCount counts completed cycles of the same nonzero action and feeds both the charge
      // check below and the loop shortcuts above.
      if (player.frame >= player.frameCount) {
         if (player.action == player.lastAction && player.action != 0) {
            ++player.repeatCount;
         } else {
            player.repeatCount = 0;
         }
      }

      player.lastAction = player.action;
      // Charge limit: 3 - itemLevels[4] for shooter 0 and 4 - opponentLevel/2 otherwise. Holding a
      // ready pose for more cycles than that makes the next shot a power shot and shows gauge slot
      // 5 (mode = shooter) except for pose 31; with itemLevels[4] 1 the limit is 2, passed on the
      // third completed cycle.
      int chargeLimit;
      if (shooter == 0) {
         chargeLimit = 3 - this.game.itemLevels[4];
      } else {
         chargeLimit = 4 - this.game.opponentLevel / 2;
      }

      if (player.repeatCount > chargeLimit && player.action >= 25 && player.action <= 31) {
         if (player.action != 31) {
            this.game.ballSprites[0][5].visible = 1;
            this.game.ballSprites[0][5].mode = shooter;
         }

         ball.powerShot = true;
      }

      // Walking or idling hides the charge gauge.
      if (!dryRun && player.action >= 0 && player.action <= 8) {
         this.game.ballSprites[0][5].visible = 2;
      }

      // While both players have the same role and the ball is in play, playerOne is slid toward
      // the intercept by updateStrike unless lunging.
      if (shooter == 0 && this.game.playerOne.role == this.game.playerTwo.role && ball.active == 1 && this.game.playerOne.action != 51 && this.game.playerOne.action != 52) {
         this.updateStrike(this.game.playerOne, ball.y, (byte)0);
      }

   }

   /**
    * Abandons a toss: the server returns to stance 53 and ball 0 stops. moveBall calls this when
    * the toss falls below height 10 while the server is still in action 56.
    */
   public final void cancelServe() {
      if (this.servingPlayer == 0) {
         this.game.playerOne.action = 53;
      } else {
         this.game.playerTwo.action = 53;
      }

      this.game.balls[0].active = 0;
      this.game.balls[0].state = 0;
   }

   /**
    * Animates the ball's helper sprites: slot 0 is the marker, slot 1 with 2 to 4 the streak, slot
    * 5 the charge gauge and slot 6 the serve flash. A slot changes only while its visible is 1.
    */
   public final void updateBallSprites(Dialog[] sprites, Missile ball) {
      if (sprites[0].visible == 1) {
         // Marker: mode 0 plays two frames at the ball in the air and then becomes mode 1, a
         // landing mark at targetX/targetY that loops by setting frame to -1 before the increment;
         // mode 2 plays three frames at the ball's ground spot and then hides with visible 2.
         sprites[0].frame = sprites[0].mode != sprites[0].lastMode ? 0 : sprites[0].frame;
         switch(sprites[0].mode) {
         case 0: {
            byte[] frames = new byte[]{0, 1};
            sprites[0].frameIndex = frames[sprites[0].frame];
            sprites[0].frameCount = 2;
            break;
         }
         case 1: {
            byte[] frames = new byte[]{2, 2, 3, 3, 4, 4};
            sprites[0].frameIndex = frames[sprites[0].frame];
            sprites[0].frameCount = 6;
            break;
         }
         case 2: {
            byte[] frames = new byte[]{5, 6, 7};
            sprites[0].frameIndex = frames[sprites[0].frame];
            sprites[0].frameCount = 3;
            break;
         }
         default:
            break;
         }

         sprites[0].srcX = this.game.spriteRects[sprites[0].frameIndex][0];
         sprites[0].srcY = this.game.spriteRects[sprites[0].frameIndex][1];
         sprites[0].width = this.game.spriteRects[sprites[0].frameIndex][2];
         sprites[0].height = this.game.spriteRects[sprites[0].frameIndex][3];
         if (sprites[0].mode == 0) {
            sprites[0].x = ball.x - (sprites[0].width >> 1);
            sprites[0].y = ball.y - (sprites[0].height >> 1) - ball.height;
         } else if (sprites[0].mode == 1) {
            sprites[0].x = ball.targetX - (sprites[0].width >> 1);
            sprites[0].y = ball.targetY - (sprites[0].height >> 1);
         } else if (sprites[0].mode == 2) {
            sprites[0].x = ball.x - (sprites[0].width >> 1);
            sprites[0].y = ball.y - (sprites[0].height >> 1);
         }

         sprites[0].lastMode = sprites[0].mode;
         if (sprites[0].frame > sprites[0].frameCount - 2) {
            if (sprites[0].mode == 0) {
               sprites[0].mode = 1;
               sprites[0].visible = 1;
               sprites[0].frame = 0;
            } else if (sprites[0].mode == 1) {
               sprites[0].frame = -1;
            } else if (sprites[0].mode == 2) {
               sprites[0].visible = 2;
               sprites[0].frame = 0;
            }
         }

         sprites[0].frame++;
      }

      // Streak: slot 1 is the ball's drawn position, slot 4 slot 1's stored baseX/baseY, slot 3
      // halfway between them and slot 2 the same half-step beyond the ball. Example: ball at (100,
      // 50) and base (90, 60) put slot 3 at (95, 55) and slot 2 at (105, 45).
      if (sprites[1].visible == 1) {
         sprites[1].srcX = 32;
         sprites[1].srcY = 21;
         sprites[1].width = 2;
         sprites[1].height = 3;
         sprites[1].x = ball.x;
         sprites[1].y = ball.y - ball.height;
         if (sprites[1].frame > 0) {
            sprites[4].srcX = 40;
            sprites[4].srcY = 21;
            sprites[4].width = 2;
            sprites[4].height = 3;
            sprites[4].x = sprites[1].baseX;
            sprites[4].y = sprites[1].baseY;
            int halfX = (sprites[1].x - sprites[4].x) / 2;
            int halfY = (sprites[1].y - sprites[4].y) / 2;
            sprites[3].srcX = 36;
            sprites[3].srcY = 21;
            sprites[3].width = 2;
            sprites[3].height = 3;
            sprites[3].x = sprites[1].baseX + halfX;
            sprites[3].y = sprites[1].baseY + halfY;
            sprites[2].srcX = 28;
            sprites[2].srcY = 21;
            sprites[2].width = 2;
            sprites[2].height = 3;
            sprites[2].x = sprites[1].x + halfX;
            sprites[2].y = sprites[1].y + halfY;
         }

         sprites[1].frame++;
      }

      // Charge gauge: poses 12 to 14 then two blank entries, where index 0 skips the rectangle
      // update; mode 0 places it beside playerOne and mode 1 beside playerTwo, mirrored when a
      // side 1 player faces 4.
      if (sprites[5].visible == 1) {
         byte[] frames = new byte[]{12, 13, 14, 0, 0};
         sprites[5].frameIndex = frames[sprites[5].frame];
         sprites[5].frameCount = 5;
         if (sprites[5].frameIndex != 0) {
            sprites[5].srcX = this.game.spriteRects[sprites[5].frameIndex][0];
            sprites[5].srcY = this.game.spriteRects[sprites[5].frameIndex][1];
            sprites[5].width = this.game.spriteRects[sprites[5].frameIndex][2];
            sprites[5].height = this.game.spriteRects[sprites[5].frameIndex][3];
            if (sprites[5].mode == 0) {
               if (this.game.playerOne.facing == 4) {
                  sprites[5].x = this.game.playerOne.x + (this.game.playerOne.width >> 1) - 1 - (sprites[5].width >> 1);
                  sprites[5].y = this.game.playerOne.y - this.game.playerOne.height + 2 - (sprites[5].height >> 1);
               } else {
                  sprites[5].x = this.game.playerOne.x - (this.game.playerOne.width >> 1) + 1;
                  sprites[5].y = this.game.playerOne.y - (this.game.playerOne.height >> 1) - (sprites[5].height >> 1);
               }

               if (this.game.playerOne.side == 1 && this.game.playerOne.facing == 4) {
                  sprites[5].x = this.game.playerOne.x - (this.game.playerOne.width >> 1) + 1 - (sprites[5].width >> 1);
               }
            } else if (sprites[5].mode == 1) {
               if (this.game.playerTwo.facing == 4) {
                  sprites[5].x = this.game.playerTwo.x + (this.game.playerTwo.width >> 1) - 1 - (sprites[5].width >> 1);
                  sprites[5].y = this.game.playerTwo.y - this.game.playerTwo.height + 1 + 1 - (sprites[5].height >> 1);
               } else {
                  sprites[5].x = this.game.playerTwo.x + (this.game.playerTwo.width >> 1) - (sprites[5].width >> 1);
                  sprites[5].y = this.game.playerTwo.y - (this.game.playerTwo.height >> 1) - (sprites[5].height >> 1);
               }

               if (this.game.playerTwo.side == 1 && this.game.playerTwo.facing == 4) {
                  sprites[5].x = this.game.playerTwo.x - (this.game.playerTwo.width >> 1) + 1 - (sprites[5].width >> 1);
               }
            }
         }

         sprites[5].frame++;
         if (sprites[5].frame >= sprites[5].frameCount) {
            sprites[5].frame = 0;
         }
      }

      // Serve flash: ten entries alternating poses 10 and 11 with blanks, placed at the meter;
      // after one pass it hides itself with visible 0.
      if (sprites[6].visible == 1) {
         byte[] frames = new byte[]{10, 10, 11, 11, 0, 0, 11, 11, 0, 0};
         sprites[6].frameIndex = frames[sprites[6].frame];
         sprites[6].frameCount = 10;
         if (sprites[6].frameIndex != 0) {
            sprites[6].srcX = this.game.spriteRects[sprites[6].frameIndex][0];
            sprites[6].srcY = this.game.spriteRects[sprites[6].frameIndex][1];
            sprites[6].width = this.game.spriteRects[sprites[6].frameIndex][2];
            sprites[6].height = this.game.spriteRects[sprites[6].frameIndex][3];
            sprites[6].x = this.game.meterX + (sprites[6].frameIndex == 10 ? -2 : 0);
            sprites[6].y = this.game.meterY + (sprites[6].frameIndex == 10 ? 0 : -6);
         }

         sprites[6].frame++;
         if (sprites[6].frame >= sprites[6].frameCount) {
            sprites[6].frame = 0;
            sprites[6].visible = 0;
         }
      }

   }

   /**
    * Advances one ball by one call: height along a sine rise and cosine fall, y by speed plus
    * remainder and x by the sideways split, then edge, rolling and net handling, and on landing
    * (height below 0) a bounce that shrinks the arc and may call a line or end the point.
    */
   public final void moveBall(Missile ball, int index) {
      if (ball.active == 0) {
         return;
      }

      // Rise: height = base + range × sin((step + 1) × 90 / riseSteps) >> 6, so with riseSteps 8
      // the angle goes from 11 to 90. When step reaches riseSteps the fall restarts from the peak
      // with base -1, reaching angle 90 on its last step, so height drops below 0 and triggers the
      // bounce.
      if (ball.step < ball.riseSteps && ball.steps > 0) {
         ball.height = ball.baseHeight + (ball.heightRange * this.trig.sin((ball.step + 1) * 90 / ball.riseSteps) >> 6);
      } else if (ball.steps > 0) {
         if (ball.step == ball.riseSteps) {
            ball.heightRange = ball.peakHeight + 1;
            ball.baseHeight = -1;
         }

         ball.height = ball.baseHeight + (ball.heightRange * this.trig.cos((ball.step + 1 - ball.riseSteps) * 90 / (ball.fallSteps + 1)) >> 6);
      }

      // While the ball is still playerOne's toss (shotType 0): if the server is still tossing (56)
      // when it drops below 10 the serve is cancelled; if not, in normal play it counts as a
      // failed serve, reason 2, or 6 when faultCount is already nonzero.
      if (ball.shotType == 0 && this.servingPlayer == 0) {
         if (this.game.playerOne.action == 56 && ball.height < 10) {
            this.cancelServe();
         } else if (this.game.playerOne.action != 56 && ball.height < 10 && this.game.playMode == 0 && this.game.matchEvent == 0) {
            this.game.callPoint(true, this.game.faultCount == 0 ? 2 : 6);
         }
      }

      // y moves by speed plus at most 2 of the remainder per call: a remainder of 5 adds 2, 2 and
      // then 1.
      if (ball.dirY == 1 || ball.dirY == 2) {
         int extra = 0;
         ball.y += ball.dirY == 1 ? ball.speed : -ball.speed;
         if (ball.remainder != 0) {
            if (ball.remainder < 2) {
               extra = ball.dirY == 1 ? ball.remainder : -ball.remainder;
               ball.remainder = 0;
            } else {
               extra = ball.dirY == 1 ? 2 : -2;
               ball.remainder -= 2;
            }
         }

         ball.y += extra;
      }

      // state 1 marks a flying ball; the net band sets 2.
      if (ball.active == 1) {
         ball.state = 1;
      }

      // Past the top limit the ball turns back downward at half speed (at least 1) with half its
      // sideways drift (3 when that reaches 0), and the landing is handled.
      if (ball.y <= this.game.topLimit - 6) {
         ball.dirY = 1;
         ball.speed >>= 1;
         if (ball.speed < 1) {
            ball.speed = 1;
         }

         ball.sideDistance >>= 1;
         if (ball.sideDistance < 1) {
            ball.sideDistance = 3;
         }

         this.handleBallLanding(ball, index);
      } else if (ball.y >= this.game.height) {
         // Leaving the bottom of the screen stops the ball before the landing is handled.
         ball.speed = 0;
         ball.dirX = 0;
         ball.dirY = 0;
         this.handleBallLanding(ball, index);
      } else if (ball.speed <= 1 && ball.rollTimer > 0 && ball.shotType != 0) {
         // A slow ball that is no longer the toss rolls: on every even rollTimer value speed is
         // forced to 1 and drift to 3, and when the timer runs out it stops and, if it has bounced
         // exactly once, lands.
         if (ball.rollTimer % 2 == 0) {
            ball.speed = 1;
            ball.sideDistance = 3;
         }

         --ball.rollTimer;
         if (ball.rollTimer <= 0) {
            ball.speed = 0;
            ball.dirY = 0;
            ball.dirX = 0;
            ball.sideDistance = 0;
            if (ball.bounces == 1) {
               this.handleBallLanding(ball, index);
            }
         }
      } else if (this.courtEdgeY + 1 > ball.y && this.nearLimit + this.game.ballFrames[ball.sizeFrame][3] < ball.y) {
         // ball is crossing the net band
         ball.state = 2;
         // The net is 11 pixels high for a ball moving down (dirY 1) and 8 moving up. Any overlap
         // with the ball's height stops it; the first contact snaps y to courtEdgeY - 3 or
         // courtEdgeY and records the direction in netHit.
         int netHeight;
         if (ball.dirY == 1) {
            netHeight = (this.lineMargin >> 1) + 1;
         } else {
            netHeight = (this.lineMargin >> 1) - 2;
         }

         if (this.overlapDepth(0, netHeight, ball.height, this.game.ballFrames[ball.sizeFrame][3] - 1) != 0) {
            if (ball.netHit == 0) {
               if (ball.dirY == 1) {
                  ball.y = this.courtEdgeY - 3;
               } else {
                  ball.y = this.courtEdgeY;
               }

               ball.netHit = ball.dirY;
            }

            ball.speed = 0;
            ball.dirY = 0;
            ball.dirX = 0;
         }
      }

      // x moves by the change in sideDistance × sideStep / sideSteps, which spreads the integer
      // total evenly: sideDistance 40 over 10 side steps moves 4 per call. The split keeps going
      // past sideSteps at the same rate.
      if ((ball.dirX == 3 || ball.dirX == 4) && ball.sideSteps > 0) {
         int previous = ball.sideStep == 0 ? 0 : ball.sideDistance * (ball.sideStep - 1) / ball.sideSteps;
         int current = ball.sideDistance * ball.sideStep / ball.sideSteps;
         int move = this.renderer.abs(current - previous);
         ball.x += ball.dirX == 3 ? move : -move;
      }

      // Bounce: each shot type scales the next arc. Example: type 2 moving down (dirY 1) with peak
      // 30, steps 12 and speed 8 becomes peak 15, steps 10, speed 7. Fewer than 3 steps end the
      // arcs, leaving height 0 for the roll logic to stop the ball.
      if (ball.height < 0 && ball.steps > 0) {
         ++ball.bounces;
         if (ball.shotType == 1) {
            ball.peakHeight = ball.peakHeight * 2 / 5;
            ball.steps = (byte)(ball.steps * 5 / 6);
            ball.speed = (byte)(ball.speed * 4 / 5);
         } else if (ball.shotType == 3) {
            // A type 3 ball struck within 60 pixels of nearLimit + lineMargin/2 keeps more of its
            // steps and speed.
            if (this.renderer.abs(ball.startY - this.nearLimit - (this.lineMargin >> 1)) < this.lineMargin * 3) {
               ball.peakHeight = ball.peakHeight * 4 / 7;
               ball.steps = (byte)(ball.steps * 4 / 5);
               ball.speed = (byte)(ball.speed * 5 / 6);
            } else {
               ball.peakHeight = ball.peakHeight * 4 / 7;
               ball.steps = (byte)(ball.steps * 5 / 7);
               ball.speed = (byte)(ball.speed * 5 / 7);
            }
         } else if (ball.shotType == 2) {
            ball.peakHeight >>= 1;
            ball.steps = (byte)(ball.steps * 5 / 6);
            if (ball.dirY == 1) {
               ball.speed = (byte)(ball.speed * 7 / 8);
            } else {
               ball.speed = (byte)(ball.speed * 6 / 7);
            }
         } else if (ball.shotType != 4 && ball.shotType != 7) {
            ball.peakHeight = (ball.peakHeight << 1) / 3;
            ball.steps = (byte)((ball.steps << 2) / 5);
            ball.speed = (byte)(ball.speed * 4 / 5);
         } else {
            ball.peakHeight /= 3;
            ball.steps = (byte)((ball.steps << 2) / 5);
            ball.speed = (byte)(ball.speed * 4 / 5);
         }

         if (ball.steps < 3) {
            ball.steps = 0;
         }

         // The new arc rises from 0 over half its steps; step -1 plus the end-of-call increment
         // makes the next call start at step 0.
         ball.riseSteps = (byte)(ball.steps >> 1);
         ball.fallSteps = (byte)(ball.steps - ball.riseSteps);
         ball.baseHeight = 0;
         ball.heightRange = ball.peakHeight;
         // A bounce higher than 10 pixels shows the marker from frame 1.
         if (ball.peakHeight > 10) {
            this.game.ballSprites[index][0].visible = 1;
            this.game.ballSprites[index][0].frame = 1;
         }

         ball.height = 0;
         ball.step = -1;
         // First bounce: within the first two contacts it is judged as a serve. A rally ball near
         // a corner gets a line call in popupType, and calls 0 to 3 (outside) end the point
         // through reason 14. isOut then ends an undecided point as a failed serve or, in normal
         // play, with reason 3. The second bounce lands the ball.
         if (ball.bounces == 1) {
            if (this.game.shotCount < 2) {
               ball.shotType = 1;
            }

            if (ball.shotType != 1) {
               int call = this.judgeLineCall(ball);
               this.game.popupType = (byte)call;
               if (this.game.matchEvent == 0 && call > -1 && this.game.popupType <= 3) {
                  this.game.callPoint(true, 14);
               }
            }

            if (this.isOut(ball) && !this.game.pointDecided) {
               if (ball.shotType == 1) {
                  this.game.callPoint(true, this.game.faultCount == 0 ? 2 : 6);
               } else if (this.game.playMode == 0) {
                  this.game.callPoint(true, 3);
               }
            }
         } else if (ball.bounces == 2) {
            this.handleBallLanding(ball, index);
         }
      }

      ball.drawX = ball.x;
      ball.drawY = ball.y - ball.height;
      if (ball.sizeFrame != 2) {
         ball.sizeFrame = this.sizeFrameOf(ball);
      }

      ++ball.step;
      ++ball.sideStep;
   }

   /**
    * Ends the ball's flight. The point is called only if it isn't already decided. Practice mode
    * retires the ball and raises practiceDone.
    */
   public final void handleBallLanding(Missile ball, int index) {
      if (!this.game.pointDecided) {
         this.game.ballInPlay = false;
         // A serve landing here while still moving in both axes, or with y at width - 10 or more,
         // scores reason 0 in normal play and counts event 1 when playerOne served outside
         // playMode 3; anything else is a failed serve.
         if (ball.shotType == 1) {
            if (ball.dirY != 0 && ball.dirX != 0 || ball.y >= this.game.width - 10) {
               if (this.game.playMode == 0 && this.game.matchEvent == 0) {
                  this.game.callPoint(true, 0);
               }

               if (ball.shotType == 1 && this.game.playMode != 3 && this.servingPlayer == 0) {
                  this.accumulateEvent(1);
               }
            } else {
               this.game.callPoint(true, this.game.faultCount == 0 ? 2 : 6);
            }
         } else if (this.game.playMode == 0 && this.game.matchEvent == 0) {
            // A rally landing scores reason 0, or reason 14 to show the close-call popup when the
            // first bounce left an inside call (4 or more) in popupType.
            if (this.game.popupType >= 4) {
               this.game.callPoint(true, 14);
            } else {
               this.game.callPoint(true, 0);
            }
         }

         this.game.ballSprites[index][0].visible = 2;
         this.game.ballSprites[index][0].frame = 0;
      }

      // The streak is hidden even when the point was already decided.
      this.game.ballSprites[index][1].visible = 2;
      this.game.ballSprites[index][1].frame = 0;
      if (this.game.practiceMode) {
         ball.active = 2;
         ball.state = 2;
         this.game.ballSprites[index][0].visible = 2;
         this.game.ballSprites[index][0].mode = 2;
         this.game.ballSprites[index][0].frame = 0;
         this.game.practiceDone = true;
      }

   }

   /**
    * Classifies the gap between the player's row and a ball row. For side 0, delta = player.y -
    * targetY gives zone 2 for -2 to 6, 1 for 7 to 10, 3 above 10 and 0 below -2; side 1 mirrors it
    * with 2 for -6 to 2, 1 for -11 to -7, 3 below -11 and 0 above 2.
    */
   public final int ballDistance(PlayerState player, int targetY) {
      int delta = player.y - targetY;
      int zone = 0;
      if (player.side == 0) {
         if (delta <= 6 && delta >= -2) {
            zone = 2;
         } else if (delta <= 10 && delta >= -2) {
            zone = 1;
         } else if (delta > 6) {
            zone = 3;
         } else if (delta < -2) {
            zone = 0;
         }
      } else if (delta >= -6 && delta <= 2) {
         zone = 2;
      } else if (delta >= -11 && delta <= 2) {
         zone = 1;
      } else if (delta < -6) {
         zone = 3;
      } else if (delta > 2) {
         zone = 0;
      }

      return zone;
   }

   /**
    * Predicts where ball 0 crosses the player's row by linear interpolation from startX to
    * targetX, turns the player toward it, and starts a lunge (51 or 52) when the ball is past
    * normal reach but within lunge range and the row zone is 1 or 2. Example: start (100, 60),
    * target (140, 200), player at y 130: offset 80 × 70 / 280 = 20, so ballX 120. Reach is profile
    * reach + 15 and lunge range adds reach + 30 more, both past half the width of pose 49.
    */
   public final int intercept(PlayerState player, int zone, byte shooter) {
      int reach = this.game.selectedProfiles[shooter].reach + 15;
      int diveRange = this.game.selectedProfiles[shooter].reach + 30;
      int distance = this.renderer.abs(player.y - this.game.balls[0].startY);
      int travel = this.renderer.abs(this.game.balls[0].targetY - this.game.balls[0].startY) * 2;
      int drift = (this.game.balls[0].targetX - this.game.balls[0].startX) * 2;
      int offset;
      // A ball with no vertical travel is predicted at its start x.
      if (travel != 0) {
         offset = drift * distance / travel;
      } else {
         offset = 0;
      }

      int halfWidth = this.game.playerFrames[player.side][49][2] >> 1;
      int ballX = this.game.balls[0].startX + offset;
      if (player.side == 0) {
         if (ballX <= player.x) {
            player.facing = 3;
         } else if (ballX > player.x) {
            player.facing = 4;
         }

         if ((ballX - (halfWidth + reach) >= player.x && ballX - (halfWidth + reach + diveRange) <= player.x
               || ballX + (halfWidth + reach) <= player.x && ballX + (halfWidth + reach + diveRange) >= player.x) && (zone == 1 || zone == 2)) {
            player.action = player.facing == 3 ? (byte)51 : (byte)52;
         }
      } else {
         if (ballX <= player.x) {
            player.facing = 4;
         } else if (ballX > player.x) {
            player.facing = 3;
         }

         // Side 1 has facing reversed, so the same geometry picks the mirrored lunge.
         if ((ballX - (halfWidth + reach) >= player.x && ballX - (halfWidth + reach + diveRange) <= player.x
               || ballX + (halfWidth + reach) <= player.x && ballX + (halfWidth + reach + diveRange) >= player.x) && (zone == 1 || zone == 2)) {
            player.action = player.facing == 3 ? (byte)52 : (byte)51;
         }
      }

      return ballX;
   }

   /**
    * Applies input for an input-driven player. A server whose meter is in the toss or swing phase
    * (1 or 3) only advances the strike sequence. With input 0 a rally player's ready pose is
    * released into a swing (31 becomes 38, a pose held two or more cycles adds 14, otherwise 7)
    * and a walk becomes a run after enough cycles or stops; a server advances the sequence
    * instead. The ball is then struck at once if reachable while shotTimer is below 3.
    */
   public final void guideBall(PlayerState player, int side, int input, byte shooter) {
      if (this.game.meterPhase != 2 && this.game.meterPhase != 0 && player.role == 0) {
         this.updateStrikeSequence(player, side, shooter);
         return;
      }

      if (input == 0) {
         if (player.role == 1) {
            this.game.inputLocked = false;
            if (this.game.comboStage == 0) {
               if (player.action >= 25 && player.action <= 31) {
                  player.frame = 0;
                  if (player.action == 31) {
                     player.action = 38;
                  } else if (player.swingRepeat > 1) {
                     player.action += 14;
                  } else {
                     player.action += 7;
                  }

                  if (this.game.ballSprites[0][5].visible == 1) {
                     this.game.ballSprites[0][5].visible = 2;
                  }
               } else if (player.action >= 1 && player.action <= 8) {
                  if (player.moveRepeat >= 3 + this.game.itemLevels[1]) {
                     player.frame = 0;
                     player.action += 8;
                  } else {
                     player.action = 0;
                  }
               }

               this.game.shotTimer = 0;
            } else if (this.game.comboStage == 1) {
               // comboStage 1 becomes 2, which makes updatePlayer start ready poses at frame 2.
               this.game.comboStage = 2;
            }
         } else if (player.role == 0) {
            this.updateStrikeSequence(player, side, shooter);
         }

         if (player.role == 1 && this.game.shotTimer < 3 && this.game.comboStage == 0 && this.canReach(player, this.game.balls[0], 0, 1) && player.action != 56) {
            this.aimShot(player, this.game.balls[0], side, shooter);
            this.game.balls[0].targetSlot = 0;
         }

         ++this.game.shotTimer;
      }

      // Actions 45 to 50 strike whenever the ball is reachable.
      if (player.action >= 45 && player.action <= 50 && this.canReach(player, this.game.balls[0], 0, 1)) {
         this.aimShot(player, this.game.balls[0], side, shooter);
      }

      // Lunges can strike only in their first three frames, with the height reach starting at 1,
      // and always cancel the charge.
      if (player.action == 51 || player.action == 52) {
         if (player.frame < 3) {
            if (this.canReach(player, this.game.balls[0], 1, 1)) {
               this.aimShot(player, this.game.balls[0], side, shooter);
            }

            this.game.comboStage = 0;
         }

         this.game.ballSprites[0][5].visible = 0;
         this.game.balls[0].powerShot = false;
      }

   }

   /**
    * Wraps a finished animation. In the rally role, runs 9 to 16 chain into the matching slow step
    * 17 to 24 and everything else returns to idle and drops the power flag, with step and swing
    * counters cleared; for the server every action below 56 returns to stance 53, while 56 and
    * above restart. Input is unlocked either way.
    */
   public final void animatePlayer(PlayerState player) {
      if (player.frame >= player.frameCount) {
         if (player.role == 1) {
            if (player.action >= 17 && player.action <= 24) {
               player.moveRepeat = 0;
            }

            if (player.action >= 32 && player.action <= 44) {
               player.swingRepeat = 0;
            }

            if (player.action >= 9 && player.action <= 16) {
               player.action += 8;
            } else {
               player.action = 0;
               this.game.balls[0].powerShot = false;
            }
         } else if (player.action < 56) {
            player.action = 53;
         }

         player.frame = 0;
         this.game.inputLocked = false;
      }

   }

   /**
    * Slides a player in a ready pose toward the predicted intercept by a fifth of the gap per
    * call. Poses 25 to 30 also back one pixel off the landing row, pose 31 closes on ballX without
    * passing it, and the others stop gap pixels to the side (8 for side 0, 6 for side 1, 2 when
    * the shot crosses more than half the long rectangle). Example: ballX 100, x 120, gap 8, reach
    * 20: step 4 moves x to 116, still at least 108.
    */
   public final void updateStrike(PlayerState player, int ballY, byte shooter) {
      if (player.action >= 25 && player.action <= 31) {
         int reach = this.game.selectedProfiles[shooter].reach + 15;
         int zone = this.ballDistance(player, ballY);
         int ballX = this.intercept(player, zone, shooter);
         int drift = this.renderer.abs(this.game.balls[0].targetX - this.game.balls[0].startX);
         int step = this.renderer.abs(ballX - player.x) / 5;
         if (player.action >= 25 && player.action < 31) {
            if (player.side == 0) {
               if (player.y >= this.game.balls[0].targetY - 2 && player.y <= this.game.balls[0].targetY + 9) {
                  ++player.y;
               }
            } else if (player.y >= this.game.balls[0].targetY - 6 && player.y <= this.game.balls[0].targetY + 2) {
               --player.y;
            }
         }

         if (player.action == 31) {
            if (player.side == 0) {
               if (ballX <= player.x && ballX + (5 + reach) >= player.x) {
                  player.x -= step;
                  if (ballX >= player.x) {
                     player.x = ballX;
                  }
               } else if (ballX >= player.x && ballX - (5 + reach) <= player.x) {
                  player.x += step;
                  if (ballX <= player.x) {
                     player.x = ballX;
                  }
               }
            } else if (ballX >= player.x && ballX - (5 + reach) <= player.x) {
               player.x += step;
               if (ballX < player.x) {
                  player.x = ballX;
               }
            } else if (ballX <= player.x && ballX + (5 + reach) >= player.x) {
               player.x -= step;
               if (ballX > player.x) {
                  player.x = ballX;
               }
            }
         } else if (zone > 0) {
            if (player.side == 0) {
               int gap = 8;
               if (drift > this.longRectW >> 1) {
                  gap = 2;
               }

               if (ballX + gap >= player.x && ballX - gap <= player.x) {
                  if (ballX <= player.x) {
                     player.x += 2;
                     if (ballX + gap < player.x) {
                        player.x = ballX + gap;
                     }
                  } else if (ballX >= player.x) {
                     player.x -= 2;
                     if (ballX - gap > player.x) {
                        player.x = ballX - gap;
                     }
                  }
               } else if (ballX + gap <= player.x && ballX + (gap + reach) >= player.x) {
                  player.x -= step;
                  if (ballX + gap >= player.x) {
                     player.x = ballX + gap;
                  }
               } else if (ballX - gap >= player.x && ballX - (gap + reach) <= player.x) {
                  player.x += step;
                  if (ballX - gap <= player.x) {
                     player.x = ballX - gap;
                  }
               }
            } else {
               int gap = 6;
               if (drift > this.longRectW >> 1) {
                  gap = 2;
               }

               if (ballX - gap <= player.x && ballX + gap >= player.x) {
                  if (ballX <= player.x) {
                     player.x += 2;
                     if (ballX + gap <= player.x) {
                        player.x = ballX + gap;
                     }
                  } else if (ballX >= player.x) {
                     player.x -= 2;
                     if (ballX - gap > player.x) {
                        player.x = ballX - gap;
                     }
                  }
               } else if (ballX - gap >= player.x && ballX - (gap + reach) <= player.x) {
                  player.x += step;
                  if (ballX - gap < player.x) {
                     player.x = ballX - gap;
                  }
               } else if (ballX + gap <= player.x && ballX + (gap + reach) >= player.x) {
                  player.x -= step;
                  if (ballX + gap > player.x) {
                     player.x = ballX + gap;
                  }
               }
            }
         }
      }

   }

   /**
    * Gives a close-call code for a ball within 9 pixels of either baseline and within 7 pixels of
    * a sideline, else -1. A ball moving toward smaller y (dirY 2) is checked against the short
    * rectangle, dirY 1 against the long one. Codes 0 to 3 mean outside (0/1 or 2/3 by direction,
    * left or right of centerX) and 4 to 7 inside; exactly on centerX gives -1. Example: dirY 1 and
    * x = longRectX - 3 just past courtBottom gives 2.
    */
   public final int judgeLineCall(Missile ball) {
      int nearLine = 0;
      int call = -1;
      if (ball.y > this.courtTop - 9 && ball.y < this.courtTop + 9 || ball.y > this.courtTop + this.courtHeight - 9 && ball.y < this.courtTop + this.courtHeight + 9) {
         int outside;
         if (ball.y >= this.courtTop && ball.y <= this.courtTop + this.courtHeight) {
            outside = 0;
            if (ball.dirY == 2) {
               if (ball.x < this.shortRectX || ball.x > this.shortRectX + this.shortRectW) {
                  outside = 1;
               }
            } else if (ball.dirY == 1 && (ball.x < this.longRectX || ball.x > this.longRectX + this.longRectW)) {
               outside = 1;
            }
         } else {
            outside = 1;
         }

         if (outside == 1) {
            if (ball.dirY == 2) {
               if (ball.x < this.game.centerX) {
                  call = 0;
               } else if (ball.x > this.game.centerX) {
                  call = 1;
               }
            } else if (ball.dirY == 1) {
               if (ball.x < this.game.centerX) {
                  call = 2;
               } else if (ball.x > this.game.centerX) {
                  call = 3;
               }
            }
         } else if (ball.dirY == 2) {
            if (ball.x < this.game.centerX) {
               call = 4;
            } else if (ball.x > this.game.centerX) {
               call = 5;
            }
         } else if (ball.dirY == 1) {
            if (ball.x < this.game.centerX) {
               call = 6;
            } else if (ball.x > this.game.centerX) {
               call = 7;
            }
         }

         if (ball.dirY == 2) {
            if (this.renderer.abs(ball.x - this.shortRectX) <= 7) {
               nearLine = 1;
            }

            if (this.renderer.abs(ball.x - (this.shortRectX + this.shortRectW)) <= 7) {
               nearLine = 1;
            }
         } else if (ball.dirY == 1) {
            if (this.renderer.abs(ball.x - this.longRectX) <= 7) {
               nearLine = 1;
            }

            if (this.renderer.abs(ball.x - (this.longRectX + this.longRectW)) <= 7) {
               nearLine = 1;
            }
         }

         if (nearLine == 0) {
            call = -1;
         }

         return call;
      }

      return -1;
   }

   /**
    * Returns false when the bounce is in. A serve must land between upperLine - 2 and lowerLine +
    * 2 beside centre: from courtHalf 3 with x in (left - 1, centerX + 2], otherwise in [centerX -
    * 2, right + 1], where side 2 selects zone B and any other side zone A. A rally ball must be
    * within 2 pixels of the baselines and inside the short rectangle or the trapezoid widening by
    * (longRectW - shortRectW) / 2 × (y - courtTop) / courtHeight, 8 pixels halfway down in the
    * layoutCourt example.
    */
   public final boolean isOut(Missile ball) {
      int inRange = 0;
      int ballX = ball.x + 1;
      int ballY = ball.y;
      if (ball.shotType == 1) {
         if (ballY >= this.upperLine - 2 && ballY <= this.lowerLine + 2) {
            inRange = 1;
         }
      } else if (ballY >= this.courtTop - 2 && ballY <= this.courtTop + this.courtHeight + 2) {
         inRange = 1;
      }

      if (inRange == 1) {
         if (ball.shotType == 1) {
            byte half = this.servingPlayer == 0 ? this.game.playerOne.courtHalf : this.game.playerTwo.courtHalf;
            byte side = this.servingPlayer == 0 ? this.game.playerOne.side : this.game.playerTwo.side;
            int left;
            int right;
            if (side == 2) {
               left = this.zoneBX;
               right = this.zoneBX + this.zoneBW;
            } else {
               left = this.zoneAX;
               right = this.zoneAX + this.zoneAW;
            }

            if (half == 3) {
               if (ballX <= this.game.centerX + 2 && ballX > left - 1) {
                  return false;
               }
            } else if (ballX >= this.game.centerX - 2 && ballX <= right + 1) {
               return false;
            }
         } else {
            if (ballX > this.shortRectX - 1 && ballX < this.shortRectX + this.shortRectW + 1) {
               return false;
            }

            if (ballX > this.longRectX - 1 && ballX < this.longRectX + this.longRectW + 1) {
               int widen = (this.longRectW - this.shortRectW) / 2 * (ballY - this.courtTop) / this.courtHeight;
               if (this.game.centerX > ballX) {
                  if (ballX > this.shortRectX - widen) {
                     return false;
                  }
               } else if (ballX < this.shortRectX + this.shortRectW + widen) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Adds eventWeight once for every entry of events equal to the id, so a duplicate entry counts
    * twice; event 5 counts only on the eventBase-th or next contact. Nothing happens outside
    * gameMode 1, and eventScore, a byte, wraps past 127.
    */
   public final void accumulateEvent(int event) {
      if (this.game.gameMode == 1) {
         for(int index = 0; index < this.eventCount; ++index) {
            if (this.events[index] == event) {
               if (event == 5) {
                  if (this.game.shotCount == this.eventBase || this.game.shotCount == this.eventBase + 1) {
                     this.eventScore += this.eventWeight;
                  }
               } else {
                  this.eventScore += this.eventWeight;
               }
            }
         }
      }

   }

   /**
    * Tests a hit box near the player against the ball: first on the ground plane with
    * computeOverlap, then in height with overlapDepth over bottom to bottom + height - 2. The box
    * is width + 6 wide and 13 tall, starting 7 pixels above the feet for side 0 and 4 for side 1,
    * and shifted toward the facing side; action 38 raises it to 22 or 13 above, makes it 9 taller
    * and adds 8 to the height reach. mode 1 narrows it except for type 7 balls.
    */
   final boolean canReach(PlayerState player, Missile ball, int bottom, int mode) {
      if (ball.active == 0) {
         return false;
      }

      int reachX = 5;
      int extraHeight = 0;
      int heightAdjust = -2;
      int extraWidth = 6;
      if (mode == 1) {
         if (ball.shotType == 7) {
            extraWidth = 1;
         } else {
            reachX = 2;
            extraWidth = 5;
         }
      }

      int rowOffset;
      if (player.action == 38) {
         reachX = 0;
         extraHeight = 9;
         heightAdjust = 6;
         if (player.side == 0) {
            rowOffset = 13;
         } else {
            rowOffset = -13;
         }
      } else if (player.side == 0) {
         rowOffset = 7;
      } else {
         rowOffset = -4;
      }

      int boxY;
      int boxX;
      if (player.side == 0) {
         boxY = player.y - (rowOffset + extraHeight);
         if (player.facing == 4) {
            boxX = player.x - (player.width >> 1) + reachX;
         } else {
            boxX = player.x - (player.width >> 1) - reachX - 5;
         }
      } else {
         boxY = player.y + rowOffset;
         if (player.facing == 4) {
            boxX = player.x - (player.width >> 1) - reachX - 5;
         } else {
            boxX = player.x - (player.width >> 1) + reachX;
         }
      }

      int overlap = this.computeOverlap(boxX, boxY, player.width + extraWidth, 13 + extraHeight, ball.x, ball.y, this.game.ballFrames[ball.sizeFrame][2], this.game.ballFrames[ball.sizeFrame][3]);
      int area = this.renderer.abs(overlap);
      int reachHeight = player.height + heightAdjust;
      if (area > 0) {
         int depth = this.overlapDepth(bottom, reachHeight, ball.height, this.game.ballFrames[ball.sizeFrame][3]);
         if (this.renderer.abs(depth) > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same two-stage test for a Dialog sprite: a box twice the sprite's width centred on x, 8 tall
    * starting 2 pixels above y (15 tall from 16 above in mode 38), and a height reach from 0 to
    * height - 2 (height + 4 in mode 38).
    */
   final boolean hits(Dialog sprite, Missile ball) {
      if (ball.active == 0) {
         return false;
      }

      int extraHeight = 0;
      int heightAdjust = -2;
      int rowOffset;
      if (sprite.mode == 38) {
         extraHeight = 7;
         heightAdjust = 4;
         rowOffset = 9;
      } else {
         rowOffset = 2;
      }

      int boxY = sprite.y - (rowOffset + extraHeight);
      int overlap = this.computeOverlap(sprite.x - sprite.width, boxY, sprite.width * 2, 8 + extraHeight, ball.x, ball.y, this.game.ballFrames[ball.sizeFrame][2], this.game.ballFrames[ball.sizeFrame][3]);
      int area = this.renderer.abs(overlap);
      int reachHeight = sprite.height + heightAdjust;
      if (area > 0) {
         int depth = this.overlapDepth(0, reachHeight, ball.height, this.game.ballFrames[ball.sizeFrame][3]);
         if (this.renderer.abs(depth) > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Measures how a second rectangle overlaps the first: 0 when apart, minus the overlap area when
    * both overlap sizes are positive, and their sum when one is 0 (touching edges). Example: box
    * (0, 0, 10, 10) and a 4 × 4 ball at (8, 5) overlap 2 by 4, giving -8; at (10, 5) the width
    * overlap is 0 and the result 4. Callers take the absolute value, so touching counts as
    * contact.
    */
   public final int computeOverlap(int left, int top, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
      int dx = otherX - left;
      int dy = otherY - top;
      if (dx + otherWidth < 0) {
         return 0;
      }

      if (dy + otherHeight < 0) {
         return 0;
      }

      if (dx > width) {
         return 0;
      }

      if (dy > height) {
         return 0;
      }

      int overlapH;
      if (dy < 0 && dy + otherHeight <= height) {
         overlapH = otherHeight + dy;
      } else if (dy < 0 && dy + otherHeight > height) {
         overlapH = height;
      } else if (dy >= 0 && dy + otherHeight <= height) {
         overlapH = otherHeight;
      } else {
         overlapH = height - dy;
      }

      int overlapW;
      if (dx < 0 && dx + otherWidth <= width) {
         overlapW = otherWidth + dx;
      } else if (dx < 0 && dx + otherWidth > width) {
         overlapW = width;
      } else if (dx >= 0 && dx + otherWidth <= width) {
         overlapW = otherWidth;
      } else {
         overlapW = width - dx;
      }

      if (overlapW == 0 && overlapH == 0) {
         return 0;
      }

      if (overlapW * overlapH > 0) {
         return overlapW * overlapH * -1;
      }

      return overlapW + overlapH;
   }

   /**
    * One-dimensional test of start..start + length against otherStart..otherStart + otherLength:
    * otherLength when the first range covers the second, a negative overlap when it covers only
    * the second's start or begins inside it, and 0 when apart. Example with start 0, length 11 and
    * a 4-pixel ball: height 5 gives 4, height 9 gives -2, height 12 gives 0 and height -2 gives
    * -2.
    */
   public final int overlapDepth(int start, int length, int otherStart, int otherLength) {
      int end = start + length;
      int otherEnd = otherStart + otherLength;
      if (start < otherStart && end > otherStart) {
         if (start < otherEnd && end > otherEnd) {
            return otherLength;
         }

         return otherStart - end;
      }

      if (start >= otherStart && start < otherEnd) {
         return start - otherEnd;
      }

      return 0;
   }

   /**
    * Signed distance of value from the range start..middle: 0 inside it, negative to the left of
    * start and positive past the middle, not the end. Example: start 94, length 12 gives middle
    * 100, so 90 returns -4, 97 returns 0 and 105 returns 5.
    */
   public final int offsetToRange(int start, int length, int value) {
      int middle = start + (length >> 1);
      int offset = 0;
      if (start > value) {
         offset = value - start;
      } else if (middle < value) {
         offset = value - middle;
      }

      return offset;
   }

   /**
    * Charges the serve meter by one call while meterPhase is 0, setting the gaugeState 1 that
    * updateStrikeSequence needs. The meter is anchored beside the server the first time, meterX 0
    * meaning unset. Rising adds 2, another 2 to 4 past half and 1 to 4 more within 16 of the top;
    * reaching meterMax + 1 clamps to meterMax and stops rising, and the following call restarts
    * from 0, so continued charging starts over.
    */
   public final void chargeServeMeter(byte who) {
      if (this.game.meterPhase != 0) {
         return;
      }

      this.game.gaugeState = 1;
      if (who == 0) {
         if (this.game.meterX == 0) {
            this.game.meterX = this.game.playerOne.x + this.game.playerOne.width;
            this.game.meterY = this.game.playerOne.y - (this.game.playerOne.height >> 1) * 3;
         }
      } else if (this.game.meterX == 0) {
         this.game.meterX = this.game.playerTwo.x + this.game.playerTwo.width;
         this.game.meterY = this.game.playerTwo.y - (this.game.playerTwo.height >> 1) * 3;
      }

      if (this.game.meterRising) {
         this.game.meterValue += 2;
         if (this.game.meterValue > this.game.meterMax >> 1) {
            this.game.meterValue += this.renderer.random(2, 4);
         }

         if (this.game.meterValue > this.game.meterMax - 16) {
            this.game.meterValue += this.renderer.random(1, 4);
         }

         if (this.game.meterValue >= this.game.meterMax + 1) {
            this.game.meterValue = this.game.meterMax;
            this.game.meterRising = false;
         }
      } else {
         this.game.meterValue = 0;
         this.game.meterRising = true;
      }

   }

   /**
    * Runs the serve once the meter has been charged (gaugeState 1). Phase 0 reads the meter,
    * tosses the ball and picks a power zone; phase 1 counts meterTimer down in the toss pose;
    * phase 3 waits for frame 3 of the swing, strikes with aimShot and finishes in phase 2.
    */
   public final void updateStrikeSequence(PlayerState player, int side, byte shooter) {
      if (this.game.gaugeState != 1) {
         return;
      }

      if (this.game.meterPhase == 0) {
         // Rows are indexed by level, so level must stay within 0 to 3; the last three entries are
         // the widths of the good, soft and weak zones, and the meter is scaled to 0..29. Weak
         // covers the first entries, soft the next, good the next, power the rest: level 0 gives
         // weak 0–6, soft 7–13, good 14–27, power 28 and up; level 3 gives 0–2, 3–5, 6–23 and 24
         // and up.
         int[][] zones = new int[][]{{1, 14, 7, 7}, {2, 17, 5, 5}, {3, 18, 3, 5}, {5, 18, 3, 3}};
         int meter = this.game.meterValue * 29 / this.game.meterMax;
         this.game.inputLocked = true;
         this.game.meterTimer = 8;
         player.action = 56;
         this.game.meterPhase = 1;
         this.startServe(player, this.game.balls[0]);
         byte level;
         if (shooter == 1) {
            level = this.game.opponentLevel;
         } else {
            // shooter 0 takes itemLevels[3], raised to 0 if negative.
            level = this.game.itemLevels[3];
            if (this.game.itemLevels[3] < 0) {
               level = 0;
            }
         }

         // the meter reading selects one of four power zones
         this.game.meterTimer = 8;
         // meterTimer per zone (9 weak, 6 soft, 8 good, 7 power) sets how many calls the toss
         // lasts before the swing.
         this.game.powerZone = 3;
         int weakEnd = zones[level][3];
         if (0 <= meter && weakEnd > meter) {
            this.game.meterTimer = 9;
            this.game.powerZone = 1;
         }

         int softStart = zones[level][3];
         int softEnd = weakEnd + zones[level][2];
         if (softStart <= meter && softEnd > meter) {
            this.game.meterTimer = 6;
            this.game.powerZone = 2;
         }

         int goodStart = softStart + zones[level][2];
         int goodEnd = softEnd + zones[level][1];
         if (goodStart <= meter && goodEnd > meter) {
            this.game.meterTimer = 8;
            this.game.powerZone = 3;
         }

         if (goodStart + zones[level][1] <= meter) {
            this.game.meterTimer = 7;
            this.game.powerZone = 4;
         }

         return;
      }

      if (this.game.meterPhase == 1) {
         --this.game.meterTimer;
         player.action = 56;
         if (this.game.meterTimer < 0) {
            this.game.meterTimer = 0;
            this.game.meterPhase = 3;
            player.action = 57;
         }
      } else if (this.game.meterPhase == 3 && player.frame >= 3) {
         // The automated server aims at the service line with a random key from 49 to 51.
         if (shooter == 1) {
            this.game.selectedKey = (byte)this.renderer.random(49, 51);
         }

         this.aimShot(player, this.game.balls[0], side, shooter);
         this.game.balls[0].targetSlot = 0;
         this.game.meterPhase = 2;
         this.game.gaugeState = 2;
      }

   }

   /**
    * Clears the meter for a new serve; meterMax is taken from the height of spriteRects row 9, and
    * meterX 0 lets chargeServeMeter anchor it again.
    */
   public final void resetServeMeter() {
      this.game.gaugeState = 0;
      this.game.meterValue = 0;
      this.game.meterMax = this.game.spriteRects[9][3];
      this.game.meterRising = true;
      this.game.meterPhase = 0;
      this.game.meterTimer = 0;
      this.game.meterX = 0;
      this.game.meterY = 0;
   }

   /**
    * Builds a fresh match: 15 balls, each with a row of nine sprite slots of which 0 to 6 are
    * created, default targets at centerX and centerY + centerX/2, and two players with three set
    * slots, playerOne on side 0 in half 3 serving first. layoutCourt must come before
    * resetPositions, which places players from the geometry and reads playerFrames and
    * playerOffsets, so loadCourtData must already have run.
    */
   public final void initGame() {
      this.game.ballCount = 15;
      this.game.ballSprites = null;
      this.game.balls = null;
      this.game.ballSprites = new Dialog[this.game.ballCount][9];
      this.game.balls = new Missile[this.game.ballCount];

      for(int index = 0; index < this.game.balls.length; ++index) {
         this.game.balls[index] = new Missile();

         for(int slot = 0; slot < 7; ++slot) {
            this.game.ballSprites[index][slot] = new Dialog();
         }

         this.game.balls[index].targetX = this.game.centerX;
         this.game.balls[index].targetY = this.game.centerY + (this.game.centerX >> 1);
      }

      this.game.playerOne = null;
      this.game.playerTwo = null;
      this.game.playerOne = new PlayerState();
      this.game.playerTwo = new PlayerState();
      this.game.playerOne.games = new byte[3];
      this.game.playerTwo.games = new byte[3];
      this.game.playerOne.active = 1;
      this.game.playerTwo.active = 1;
      this.game.setIndex = 0;
      this.game.playerOne.side = 0;
      this.game.playerTwo.side = 1;
      this.game.playerOne.courtHalf = 3;
      this.game.playerTwo.courtHalf = 2;
      this.servingPlayer = 0;
      this.game.playerOne.sprite = this.game.selectedProfiles[0].spriteId;
      this.game.playerTwo.sprite = this.game.selectedProfiles[1].spriteId;
      this.game.shotTimer = 0;
      this.layoutCourt();
      this.resetPositions();
      this.game.faultCount = 0;
      this.game.pauseTimer = 0;
   }

   /**
    * Sets up the next point: the server gets role 0 and stance 53, the receiver role 1 and idle.
    * Each player stands longRectW / 4 (40) right of centre in half 3 or left in half 2, a quarter
    * of its height outside its baseline. Ball 0, its sprites, the serve state machine, the meter
    * and the point flags are cleared, and crowd sprite 6 is placed again outside practice.
    */
   public final void resetPositions() {
      int offset = this.longRectW >> 2;
      this.game.playerOne.role = this.servingPlayer == 0 ? (byte)0 : (byte)1;
      this.game.playerTwo.role = this.servingPlayer == 1 ? (byte)0 : (byte)1;
      this.game.playerOne.action = this.servingPlayer == 0 ? (byte)53 : (byte)0;
      this.game.playerOne.width = this.game.playerFrames[this.game.playerOne.side][0][2];
      this.game.playerOne.height = this.game.playerFrames[this.game.playerOne.side][0][3];
      this.game.playerOne.baseWidth = this.game.playerOne.width;
      this.game.playerOne.baseHeight = this.game.playerOne.height;
      this.game.playerOne.x = this.game.centerX + (this.game.playerOne.courtHalf == 3 ? offset : -offset);
      this.game.playerOne.y = this.game.playerOne.side == 0 ? this.courtTop + this.courtHeight + (this.game.playerOne.height >> 2) : this.courtTop - (this.game.playerOne.height >> 2);
      this.game.playerOne.serveX = this.game.playerOne.x;
      this.game.playerOne.serveY = this.game.playerOne.y;
      this.game.playerTwo.action = this.servingPlayer == 1 ? (byte)53 : (byte)0;
      this.game.playerTwo.width = this.game.playerFrames[this.game.playerTwo.side][0][2];
      this.game.playerTwo.height = this.game.playerFrames[this.game.playerTwo.side][0][3];
      this.game.playerTwo.baseWidth = this.game.playerTwo.width;
      this.game.playerTwo.baseHeight = this.game.playerTwo.height;
      this.game.playerTwo.x = this.game.centerX + (this.game.playerTwo.courtHalf == 3 ? offset : -offset);
      this.game.playerTwo.y = this.game.playerTwo.side == 0 ? this.courtTop + this.courtHeight + (this.game.playerTwo.height >> 2) : this.courtTop - (this.game.playerTwo.height >> 2);
      this.game.playerTwo.serveX = this.game.playerTwo.x;
      this.game.playerTwo.serveY = this.game.playerTwo.y;
      this.game.playerTwo.drawX = this.game.playerTwo.x - this.game.playerOffsets[this.game.playerTwo.side][0];
      this.game.playerTwo.drawY = this.game.playerTwo.y;
      this.game.playerOne.drawX = this.game.playerOne.x - this.game.playerOffsets[this.game.playerOne.side][0];
      this.game.playerOne.drawY = this.game.playerOne.y;
      this.game.balls[0].targetSlot = 0;
      this.game.balls[0].lastHitter = -1;
      this.game.balls[0].active = 0;
      this.game.balls[0].state = 0;
      this.game.balls[0].speed = 0;
      this.game.balls[0].netHit = 0;
      this.game.shotTimer = 0;
      this.game.ballSprites[0][1].visible = 0;
      this.game.ballSprites[0][2].visible = 0;
      this.game.ballSprites[0][5].visible = 2;
      this.game.ballSprites[0][0].visible = 0;
      this.game.comboStage = 0;
      this.pointWinner = -1;
      this.pointPhase = 0;
      this.phaseCounter = 0;
      this.phaseTarget = 0;
      this.countdown = 0;
      this.game.playerOne.drawState = 1;
      this.game.playerTwo.drawState = 1;
      this.game.markerState = 1;
      this.game.shotCount = 0;
      this.game.pointDecided = false;
      this.game.playerOne.hitQueued = false;
      this.game.playerTwo.hitQueued = false;
      if (!this.game.practiceMode) {
         this.initSprites(this.game.crowd, 6, 6);
      }

      this.resetServeMeter();
      this.game.playMusic(5);
      this.game.resultShown = false;
      this.game.curtainSize = 0;
      this.game.transitionActive = false;
   }

   /**
    * Swaps sides and halves by giving playerTwo playerOne's old value and toggling playerOne's
    * (0/1 for side, 2/3 for half), which keeps them opposite only if they were before; positions
    * are then reset.
    */
   public final void setServeSide(int swapSides, int swapHalves) {
      if (swapSides == 1) {
         this.game.playerTwo.side = this.game.playerOne.side;
         this.game.playerOne.side = this.game.playerOne.side == 0 ? (byte)1 : (byte)0;
      }

      if (swapHalves == 1) {
         this.game.playerTwo.courtHalf = this.game.playerOne.courtHalf;
         this.game.playerOne.courtHalf = this.game.playerOne.courtHalf == 2 ? (byte)3 : (byte)2;
      }

      this.game.ballSprites[0][1].visible = 0;
      this.game.ballSprites[0][2].visible = 0;
      this.game.ballSprites[0][5].visible = 2;
      this.resetPositions();
   }

   /**
    * Scores a point. Reason 14 only starts the popup for popupType. Reasons 1 and 2 award nothing,
    * and 2 counts a failed serve. Otherwise a net contact gives the point against lastHitter,
    * reasons 6 and 3 against the server or the hitter, and any other reason to lastHitter;
    * lastHitter holds a side, compared with playerOne.side. Deuce, game, set and tiebreak, end
    * poses and matchEvent follow.
    */
   public final void awardPoint(int reason) {
      this.game.playerTwo.action = 0;
      this.game.playerOne.action = 0;
      this.pointWinner = -1;
      this.game.ballSprites[0][5].visible = 2;
      if (reason == 14) {
         this.game.matchEvent = 14;
         this.game.startPopup(this.game.popupType);
         return;
      }

      this.game.timer = 0;
      this.game.messageTexts = null;
      this.game.commentIndex = (byte)this.renderer.random(0, 2);
      this.game.messageTexts = this.renderer.readLines(89, 1);
      if (reason != 1 && reason != 2) {
         if (this.game.balls[0].netHit != 0) {
            if (this.game.balls[0].lastHitter == this.game.playerOne.side) {
               this.pointWinner = 1;
               ++this.game.playerTwo.points;
            } else {
               this.pointWinner = 0;
               ++this.game.playerOne.points;
            }
         } else if (reason != 6 && reason != 3) {
            if (this.game.balls[0].lastHitter == this.game.playerOne.side) {
               this.pointWinner = 0;
               ++this.game.playerOne.points;
            } else {
               this.pointWinner = 1;
               ++this.game.playerTwo.points;
            }
         } else if (reason == 6 && this.servingPlayer == 0 || reason == 3 && this.game.balls[0].lastHitter == this.game.playerOne.side) {
            this.pointWinner = 1;
            ++this.game.playerTwo.points;
         } else {
            this.pointWinner = 0;
            ++this.game.playerOne.points;
         }
      }

      if (reason != 2) {
         this.game.faultCount = 0;
      }

      if (reason == 2) {
         ++this.game.faultCount;
         this.game.matchEvent = 2;
      } else if (reason == 6) {
         this.game.matchEvent = 6;
      } else if (this.game.balls[0].shotType == 1 && reason != 3) {
         this.game.matchEvent = 7;
      } else if (reason == 3) {
         this.game.matchEvent = 3;
      }

      // Deuce: equal points of 3 or more outside a tiebreak are cut back to 3 each, so 4–4 becomes
      // 3–3; accumulateEvent(7) counts playerOne taking a point to reach 4–0.
      if (this.game.matchEvent != 2) {
         if (this.game.playerOne.points == this.game.playerTwo.points && this.game.playerOne.points > 2 && !this.game.tiebreak) {
            if (this.game.matchEvent != 0 && this.game.matchEvent != 13) {
               this.game.eventDetail = 1;
            } else {
               this.game.matchEvent = 1;
            }

            this.game.playerOne.points = this.game.playerOne.points > 3 ? (byte)3 : this.game.playerOne.points;
            this.game.playerTwo.points = this.game.playerTwo.points > 3 ? (byte)3 : this.game.playerTwo.points;
         }

         if (this.pointWinner == 0 && this.game.playerOne.points == 4 && this.game.playerTwo.points == 0) {
            this.accumulateEvent(7);
         }
      }

      // A game needs more than 3 points (more than 6 in a tiebreak) and a two-point lead.
      int winningPoints = !this.game.tiebreak ? 3 : 6;
      if ((this.game.playerOne.points > winningPoints || this.game.playerTwo.points > winningPoints) && this.renderer.abs(this.game.playerOne.points - this.game.playerTwo.points) >= 2) {
         if (this.pointWinner == 0) {
            ++this.game.playerOne.games[this.game.setIndex];
         } else {
            ++this.game.playerTwo.games[this.game.setIndex];
         }

         if (this.game.matchEvent != 6 && this.game.matchEvent != 7 && this.game.matchEvent != 3) {
            this.game.matchEvent = 12;
         } else {
            this.game.eventDetail = 12;
         }
      }

      // At gamesPerSet games the set continues while the lead is under 2, gamesPerSet is not 1
      // and, in a tiebreak, both players are below gamesPerSet + 1; equal games start a tiebreak
      // with points zeroed. With 6: 6–5 continues, 6–6 starts the tiebreak, and 7–6 in the
      // tiebreak or 6–4 ends the set with event 15 or 16.
      if (this.game.playerOne.games[this.game.setIndex] >= this.gamesPerSet || this.game.playerTwo.games[this.game.setIndex] >= this.gamesPerSet) {
         if (this.renderer.abs(this.game.playerOne.games[this.game.setIndex] - this.game.playerTwo.games[this.game.setIndex]) < 2
               && (!this.game.tiebreak || this.game.playerOne.games[this.game.setIndex] < this.gamesPerSet + 1 && this.game.playerTwo.games[this.game.setIndex] < this.gamesPerSet + 1)
               && this.gamesPerSet != 1) {
            if (this.game.playerOne.games[this.game.setIndex] == this.game.playerTwo.games[this.game.setIndex] && !this.game.tiebreak) {
               this.game.tiebreak = true;
               this.game.playerTwo.points = 0;
               this.game.playerOne.points = 0;
            }
         } else {
            this.game.tiebreak = false;
            this.game.matchEvent = this.pointWinner == 0 ? (byte)15 : (byte)16;
            this.game.eventDetail = 0;
         }
      }

      this.game.playerOne.endAction = 0;
      this.game.playerTwo.endAction = 0;
      // End poses for applyForcedState: winner 61 and loser 59, or 60 and 58 when the margin is
      // more than one game.
      if (this.game.matchEvent == 15 || this.game.matchEvent == 16) {
         if (this.game.matchEvent == 15) {
            this.game.playerOne.endAction = 61;
            this.game.playerTwo.endAction = 59;
            if (this.renderer.abs(this.game.playerOne.games[this.game.setIndex] - this.game.playerTwo.games[this.game.setIndex]) > 1) {
               this.game.playerOne.endAction = 60;
               this.game.playerTwo.endAction = 58;
            }
         } else {
            this.game.playerOne.endAction = 59;
            this.game.playerTwo.endAction = 61;
            if (this.renderer.abs(this.game.playerOne.games[this.game.setIndex] - this.game.playerTwo.games[this.game.setIndex]) > 1) {
               this.game.playerOne.endAction = 58;
               this.game.playerTwo.endAction = 60;
            }
         }
      }

      this.game.pointsInGame = (byte)(this.game.playerTwo.points + this.game.playerOne.points);
      this.game.gamesInSet = (byte)(this.game.playerOne.games[this.game.setIndex] + this.game.playerTwo.games[this.game.setIndex]);
      // A point with no other event becomes event 13 and starts the transition curtain.
      if (this.game.matchEvent == 0) {
         this.game.matchEvent = 13;
         this.game.curtainSize = 0;
         this.game.scoreStartTick = 6;
         this.game.transitionActive = true;
      }

   }

   /**
    * Reads the frame tables from the data text files, filling each array only while it is null.
    * For each table parseValues(section, 0) leaves the dimensions in values[0], and parseNumber
    * then reads the entries in row-major order through cursors[0]; entries are cast to byte except
    * for playerFrames and crowdPositions.
    */
   public final void loadCourtData() {
      this.game.releaseTables(4);
      this.renderer.loadText("DataQvga/imgposition.txt", 0);
      if (this.game.ballFrames == null) {
         this.renderer.parseValues(0, 0);
         this.game.ballFrames = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.ballFrames[row][col] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

      if (this.game.playerFrames == null) {
         this.renderer.parseValues(1, 0);
         this.game.playerFrames = new int[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               for(int item = 0; item < this.renderer.values[0][2]; ++item) {
                  this.game.playerFrames[row][col][item] = this.renderer.parseNumber(this.renderer.cursors[0], 0);
               }
            }
         }
      }

      if (this.game.playerOffsets == null) {
         this.renderer.parseValues(2, 0);
         this.game.playerOffsets = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.playerOffsets[row][col] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

      this.renderer.loadText("DataQvga/shposition.txt", 0);
      if (this.game.shadowIndex == null) {
         this.renderer.parseValues(0, 0);
         this.game.shadowIndex = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               for(int item = 0; item < this.renderer.values[0][2]; ++item) {
                  this.game.shadowIndex[row][col][item] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
               }
            }
         }
      }

      if (this.game.shadowFrames == null) {
         this.renderer.parseValues(1, 0);
         this.game.shadowFrames = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               for(int item = 0; item < this.renderer.values[0][2]; ++item) {
                  this.game.shadowFrames[row][col][item] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
               }
            }
         }
      }

      this.renderer.loadText("DataQvga/headposition.txt", 0);
      if (this.game.headFrames == null) {
         this.renderer.parseValues(0, 0);
         this.game.headFrames = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.headFrames[row][col] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

      if (this.game.headIndex == null) {
         this.renderer.parseValues(1, 0);
         this.game.headIndex = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               for(int item = 0; item < this.renderer.values[0][2]; ++item) {
                  this.game.headIndex[row][col][item] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
               }
            }
         }
      }

      // mapdata.txt is opened only while standMap is still null.
      if (this.game.standMap == null) {
         this.renderer.loadText("DataQvga/mapdata.txt", 0);
         this.renderer.parseValues(1, 0);
         this.game.standMap = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               for(int item = 0; item < this.renderer.values[0][2]; ++item) {
                  this.game.standMap[row][col][item] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
               }
            }
         }
      }

      this.renderer.loadText("DataQvga/standeffect.txt", 0);
      if (this.game.standMapCheer == null) {
         this.renderer.parseValues(0, 0);
         this.game.standMapCheer = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               for(int item = 0; item < this.renderer.values[0][2]; ++item) {
                  this.game.standMapCheer[row][col][item] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
               }
            }
         }
      }

      if (this.game.standMapWave == null) {
         this.renderer.parseValues(1, 0);
         this.game.standMapWave = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               for(int item = 0; item < this.renderer.values[0][2]; ++item) {
                  this.game.standMapWave[row][col][item] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
               }
            }
         }
      }

      this.renderer.loadText("DataQvga/otherposition.txt", 0);
      if (this.game.spriteRects == null) {
         this.renderer.parseValues(0, 0);
         this.game.spriteRects = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.spriteRects[row][col] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

      if (this.game.crowdFrames == null) {
         this.renderer.parseValues(2, 0);
         this.game.crowdFrames = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.crowdFrames[row][col] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

      if (this.game.crowdPositions == null) {
         this.renderer.parseValues(3, 0);
         this.game.crowdPositions = new int[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.crowdPositions[row][col] = this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

   }

   /**
    * Loads the ball-boy frame rectangles, the per-frame x offsets that updateBallBoy subtracts for
    * drawX, and ballBoyShadows, each only while still null.
    */
   public final void loadBallBoyData() {
      this.renderer.loadText("DataQvga/ballboydata.dat", 0);
      if (this.game.ballBoyFrames == null) {
         this.renderer.parseValues(1, 0);
         this.game.ballBoyFrames = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.ballBoyFrames[row][col] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

      if (this.game.ballBoyTable == null) {
         this.renderer.parseValues(2, 0);
         this.game.ballBoyTable = new byte[this.renderer.values[0][0]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            this.game.ballBoyTable[row] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
         }
      }

      if (this.game.ballBoyShadows == null) {
         this.renderer.parseValues(3, 0);
         this.game.ballBoyShadows = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

         for(int row = 0; row < this.renderer.values[0][0]; ++row) {
            for(int col = 0; col < this.renderer.values[0][1]; ++col) {
               this.game.ballBoyShadows[row][col] = (byte)this.renderer.parseNumber(this.renderer.cursors[0], 0);
            }
         }
      }

   }

   /**
    * Sets up a match from the chosen profiles. selectedProfiles[0] refers to the profiles entry
    * itself, so in gameMode 1 readStats and the +1 bonuses change that entry, while the opponent
    * is replaced by a scaled copy. Outside gameMode 1 itemLevels 0 to 4 become 1 - opponentLevel/2
    * kept within -1 to 2: level 0 gives 1, level 2 gives 0 and level 4 gives -1.
    */
   public final void prepareMatch() {
      this.game.pointsInGame = 0;
      this.game.gamesInSet = 0;
      this.game.playerTwo.points = 0;
      this.game.playerOne.points = 0;
      this.game.faultCount = 0;
      this.game.eventDetail = 0;
      this.game.matchEvent = 0;
      this.game.selectedProfiles[0] = this.game.profiles[this.game.playerIndex];
      this.game.selectedProfiles[1] = this.game.profiles[this.game.opponentIndex];
      this.game.playerOne.sprite = this.game.selectedProfiles[0].spriteId;
      this.game.playerTwo.sprite = this.game.selectedProfiles[1].spriteId;
      if (this.game.gameMode == 1) {
         this.readStats();
         if (this.game.itemLevels[5] == 0) {
            ++this.game.selectedProfiles[0].power;
            ++this.game.selectedProfiles[0].spin;
         }

         if (this.game.itemLevels[6] == 0) {
            ++this.game.selectedProfiles[0].speed;
         }

         if (this.game.itemLevels[7] == 0) {
            ++this.game.selectedProfiles[0].accuracy;
         }

         // A ranking below 50 lifts opponentLevel 0 or 1 to 2, and a ranking below 10 sets it to
         // 3.
         if (this.game.ranking < 50 && this.game.opponentLevel <= 1) {
            this.game.opponentLevel = 2;
         }

         if (this.game.ranking < 10) {
            this.game.opponentLevel = 3;
         }
      } else {
         byte bonus = (byte)(1 - this.game.opponentLevel / 2);
         if (bonus > 2) {
            bonus = 2;
         } else if (bonus < -1) {
            bonus = -1;
         }

         for(int index = 0; index <= 4; ++index) {
            this.game.itemLevels[index] = bonus;
         }
      }

      this.game.selectedProfiles[1] = this.scaledProfile(this.game.selectedProfiles[1], this.game.opponentLevel);
      this.clampStats(this.game.selectedProfiles[0]);
      this.clampStats(this.game.selectedProfiles[1]);
      // In gameMode 1 the court type follows slotIndex (0 gives 1, 1 gives 3, 5 gives 2, 6 gives
      // 4, others random 2 or 3); otherwise it steps up by one, and 0 becomes 1.
      if (this.game.gameMode == 1) {
         if (this.game.slotIndex == 0) {
            this.game.courtType = 1;
         } else if (this.game.slotIndex == 1) {
            this.game.courtType = 3;
         } else if (this.game.slotIndex == 5) {
            this.game.courtType = 2;
         } else if (this.game.slotIndex == 6) {
            this.game.courtType = 4;
         } else {
            this.game.courtType = (byte)this.renderer.random(2, 3);
         }
      } else {
         this.game.sceneryType = (byte)this.renderer.random(13, 14);
         ++this.game.courtType;
      }

      if (this.game.courtType == 0) {
         this.game.courtType = 1;
      }

      // setCount below 6 is the games per set in format 1; 6 means six-game sets in format 1 and
      // anything larger six-game sets in format 3.
      if (this.game.setCount < 6) {
         this.gamesPerSet = this.game.setCount;
         this.matchFormat = 1;
      } else {
         if (this.game.setCount == 6) {
            this.matchFormat = 1;
         } else {
            this.matchFormat = 3;
         }

         this.gamesPerSet = 6;
      }

      this.game.setLead = 0;
   }

   /**
    * Returns a new Frame object, so scaling the opponent never changes the shared entry in profiles.
    */
   public final Frame scaledProfile(Frame source, int level) {
      Frame copy = new Frame();
      copy.flagIndex = source.flagIndex;
      copy.name = source.name;
      copy.spriteId = source.spriteId;
      copy.paletteId = source.paletteId;
      copy.topId = source.topId;
      copy.bottomId = source.bottomId;
      copy.speed = source.speed;
      copy.power = source.power;
      copy.spin = source.spin;
      copy.accuracy = source.accuracy;
      copy.reach = source.reach;
      // Level 0 keeps a third of each stat, level 1 half, level 3 adds 2, and level 2 or any other
      // leaves them; speed 7 becomes 2, 3, 7 or 9.
      if (level == 0) {
         copy.speed /= 3;
         copy.power /= 3;
         copy.spin /= 3;
         copy.accuracy /= 3;
         copy.reach /= 3;
      } else if (level == 1) {
         copy.speed /= 2;
         copy.power /= 2;
         copy.spin /= 2;
         copy.accuracy /= 2;
         copy.reach /= 2;
      } else if (level == 3) {
         copy.speed += 2;
         copy.power += 2;
         copy.spin += 2;
         copy.accuracy += 2;
         copy.reach += 2;
      }

      return copy;
   }

   /**
    * Stats are stored in skillLevels as tens, so 70 reads back as 7.
    */
   public final void readStats() {
      this.game.selectedProfiles[0].speed = (byte)(this.game.skillLevels[0] / 10);
      this.game.selectedProfiles[0].power = (byte)(this.game.skillLevels[1] / 10);
      this.game.selectedProfiles[0].spin = (byte)(this.game.skillLevels[2] / 10);
      this.game.selectedProfiles[0].accuracy = (byte)(this.game.skillLevels[3] / 10);
      this.game.selectedProfiles[0].reach = (byte)(this.game.skillLevels[4] / 10);
   }

   /**
    * Inverse of readStats; a stat of up to 12 still fits the byte as 120.
    */
   public final void writeStats() {
      this.game.skillLevels[0] = (byte)(this.game.selectedProfiles[0].speed * 10);
      this.game.skillLevels[1] = (byte)(this.game.selectedProfiles[0].power * 10);
      this.game.skillLevels[2] = (byte)(this.game.selectedProfiles[0].spin * 10);
      this.game.skillLevels[3] = (byte)(this.game.selectedProfiles[0].accuracy * 10);
      this.game.skillLevels[4] = (byte)(this.game.selectedProfiles[0].reach * 10);
   }

   /**
    * Caps each of the five stats at 10, with no lower bound.
    */
   public final void clampStats(Frame stats) {
      if (stats.speed > 10) {
         stats.speed = 10;
      }

      if (stats.power > 10) {
         stats.power = 10;
      }

      if (stats.spin > 10) {
         stats.spin = 10;
      }

      if (stats.accuracy > 10) {
         stats.accuracy = 10;
      }

      if (stats.reach > 10) {
         stats.reach = 10;
      }

   }

   /**
    * Loads three intro and two menu images once; only introImages is tested, so both arrays are
    * filled together.
    */
   public final void loadIntroImages() {
      if (this.game.introImages == null) {
         this.game.introImages = new Image[3];
         this.game.menuImages = new Image[2];

         for(int index = 0; index < this.game.introImages.length; ++index) {
            this.game.introImages[index] = this.renderer.loadImage("intro" + index);
         }

         for(int index = 0; index < this.game.menuImages.length; ++index) {
            this.game.menuImages[index] = this.renderer.loadImage("menu" + index);
         }
      }

   }

   /**
    * Loads the mini-court image once as is and three more times with one colour pair swapped,
    * giving four variants.
    */
   public final void loadMiniCourtImages() {
      if (this.game.miniCourtImages == null) {
         int[][] colors = new int[][]{{7638073, 11435345}, {7638073, 11360051}, {7638073, 4151414}};
         this.game.miniCourtImages = new Image[4];
         this.game.miniCourtImages[0] = this.renderer.loadImage("minicort");

         for(int index = 0; index < 3; ++index) {
            this.renderer.beginPalette(1);
            this.renderer.swapColor(colors[index][0], colors[index][1]);
            this.game.miniCourtImages[index + 1] = this.renderer.loadImage("minicort");
            this.renderer.endPalette();
         }
      }

   }

   /**
    * Loads the images a screen needs: 2 intro, hud and two character images; 3 releases images via
    * releaseImages(4) and loads intro and flag; 4 ball and effect; 7 and 20 one menu image each;
    * 11 the item images, where variants 1 and 2 are item1 recoloured with the second and third
    * colour of each of the eight rows. Existing images are kept except hud, character and flag
    * images on screens 2 and 3.
    */
   public final void loadResources(int screen) {
      if (screen == 2) {
         this.loadIntroImages();
         this.game.hudImage = this.renderer.loadImage("menu");
         this.game.introCharImages = new Image[2];

         for(int index = 0; index < this.game.introCharImages.length; ++index) {
            this.game.introCharImages[index] = this.renderer.loadImage("introch" + index);
         }
      } else {
         if (screen == 3) {
            this.game.releaseImages(4);
            this.loadIntroImages();
            this.game.flagImage = this.renderer.loadImage("flag");
            return;
         }

         if (screen == 4) {
            if (this.game.ballImage == null) {
               this.game.ballImage = this.renderer.loadImage("ball");
            }

            if (this.game.hudSprites == null) {
               this.game.hudSprites = this.renderer.loadImage("balleffect");
            }
         } else if (screen == 7) {
            if (this.game.careerImage == null) {
               this.game.careerImage = this.renderer.loadImage("worldmenu");
            }
         } else if (screen == 20) {
            if (this.game.panelImage == null) {
               this.game.panelImage = this.renderer.loadImage("keymenu");
            }
         } else if (screen == 11 && this.game.itemImages == null) {
            int[][] colors = new int[][]{{10736528, 6601215, 13844038}, {2633765, 1125444, 4325378}, {3951925, 608120, 6553605},
                  {5993298, 1468591, 9961478}, {8957050, 2596095, 14223891}, {5993298, 1468591, 9961478},
                  {3951925, 608120, 6553605}, {2633765, 1125444, 4325378}};
            this.game.itemImages = new Image[4];
            this.game.itemImages[0] = this.renderer.loadImage("item1");
            this.renderer.beginPalette(8);

            for(int index = 0; index < colors.length; ++index) {
               this.renderer.swapColor(colors[index][0], colors[index][1]);
            }

            this.game.itemImages[1] = this.renderer.loadImage("item1");
            this.renderer.endPalette();
            this.renderer.beginPalette(8);

            for(int index = 0; index < colors.length; ++index) {
               this.renderer.swapColor(colors[index][0], colors[index][2]);
            }

            this.game.itemImages[2] = this.renderer.loadImage("item1");
            this.renderer.endPalette();
            this.game.itemImages[3] = this.renderer.loadImage("item2");
         }
      }

   }

   /**
    * Loads player frames for which (0 fills playerImages, otherwise opponentImages): all ten, or
    * only frame 5 when singleFrame. Row 0 of each colour table holds four source shades and the
    * chosen row, clamped to the last, the replacements, so beginPalette is sized swaps × 4 to
    * match the swapColor calls. reload reallocates the arrays and reloads ball-boy data; with
    * lowQuality not 0 only playerOne's frames load, without recolouring.
    */
   public final void loadPlayerSprite(int which, int head, int shirt, int shorts, int shoes, boolean reload, boolean singleFrame) {
      if (this.game.lowQuality == 0) {
         if (reload) {
            this.game.playerImages = null;
            this.game.opponentImages = null;
            this.game.headImages = null;
            this.game.ballBoyImage = null;
            this.game.playerImages = new Image[10];
            this.game.opponentImages = new Image[10];
            this.game.headImages = new Image[2];
            this.loadBallBoyData();
         }

         int[][] shirtColors = new int[][]{{16441010, 16363145, 13859432, 8733244}, {11832946, 9659718, 8080429, 5189145}};
         int[][] shortsColors = new int[][]{{15921906, 13814494, 9276572, 4475220}, {16658196, 12591886, 7997697, 4980738},
               {9555709, 7711981, 3831232, 3950723}, {16768600, 14857991, 13076754, 8017424},
               {10873400, 6598171, 4356363, 2442246}, {16755475, 13534720, 8079872, 4990464}};
         int[][] shoesColors = new int[][]{{15790320, 13748701, 9210779, 4343890}, {6716106, 5267354, 1516896, 330270},
               {13882323, 10987431, 8816262, 4671303}, {9539471, 7038823, 3947066, 657930},
               {9489916, 7580395, 3765439, 3623043}};
         int first;
         int last;
         if (singleFrame) {
            first = 5;
            last = 6;
         } else {
            first = 0;
            last = this.game.playerImages.length;
         }

         if (shirt == 0 && shorts == 0 && shoes == 0) {
            for(int index = first; index < last; ++index) {
               if (which == 0) {
                  this.game.playerImages[index] = this.renderer.loadImage("player" + index);
               } else {
                  this.game.opponentImages[index] = this.renderer.loadImage("player" + index);
               }
            }
         } else {
            int swaps = 0;
            if (shirt != 0) {
               ++swaps;
            }

            if (shorts != 0) {
               ++swaps;
            }

            if (shoes != 0) {
               ++swaps;
            }

            this.renderer.beginPalette(swaps * 4);

            for(int shade = 0; shade < 4; ++shade) {
               if (shirt != 0) {
                  if (shirt > shirtColors.length - 1) {
                     shirt = shirtColors.length - 1;
                  }

                  this.renderer.swapColor(shirtColors[0][shade], shirtColors[shirt][shade]);
               }

               if (shorts != 0) {
                  if (shorts > shortsColors.length - 1) {
                     shorts = shortsColors.length - 1;
                  }

                  this.renderer.swapColor(shortsColors[0][shade], shortsColors[shorts][shade]);
               }

               if (shoes != 0) {
                  if (shoes > shoesColors.length - 1) {
                     shoes = shoesColors.length - 1;
                  }

                  this.renderer.swapColor(shoesColors[0][shade], shoesColors[shoes][shade]);
               }
            }

            for(int index = first; index < last; ++index) {
               if (which == 0) {
                  this.game.playerImages[index] = this.renderer.loadImage("player" + index);
               } else {
                  this.game.opponentImages[index] = this.renderer.loadImage("player" + index);
               }
            }

            this.renderer.endPalette();
         }
      } else {
         if (reload) {
            this.game.playerImages = null;
            this.game.headImages = null;
            this.game.ballBoyImage = null;
            this.game.playerImages = new Image[10];
            this.game.headImages = new Image[2];
            this.loadBallBoyData();
         }

         int first;
         int last;
         if (singleFrame) {
            first = 5;
            last = 6;
         } else {
            first = 0;
            last = this.game.playerImages.length;
         }

         for(int index = first; index < last; ++index) {
            if (which == 0) {
               this.game.playerImages[index] = this.renderer.loadImage("player" + index);
            }
         }
      }

      // A head above 0 loads that head image into slot which; shadows load once, and the ball-boy
      // image is loaded on every call outside practice.
      if (head > 0) {
         this.game.headImages[which] = this.renderer.loadImage("head" + head);
      }

      if (this.game.shadowImages == null) {
         this.game.shadowImages = new Image[2];

         for(int index = 0; index < this.game.shadowImages.length; ++index) {
            this.game.shadowImages[index] = this.renderer.loadImage("shadow" + index);
         }
      }

      if (!this.game.practiceMode) {
         this.game.ballBoyImage = this.renderer.loadImage("ballboy");
      }

   }
}
