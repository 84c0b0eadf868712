/*
 * Runs a tennis mini-game on top of the shared canvas, in one of several modes read from level
 * data. start loads sprite rectangles and the level's settings, and reset builds each wave of
 * sprites: type 0 throwers that launch missiles through launch and the rally controller, plus
 * targets. Each tick, update moves sprites, fires throws and runs the clock. checkMissile judges
 * missiles and calls report, which sets a result state and its countdown. drawMessage plays the
 * message for the current state and moves the state machine on. The public index and slot fields
 * are loop counters shared by the methods, so a method that calls another inside its loop must
 * restore them.
 */
import javax.microedition.lcdui.Graphics;

public final class MiniGame{

   private TennisCanvas game;
   private SpriteTextRenderer renderer;
   public RallyController rally;
   public MenuScreen menu;

   /**
    * Shared loop counter used by most methods here; dealCards leaves it at the card count, so
    * drawCards sets it back.
    */
   public int index;
   public int column;
   /**
    * Ball slot counter used by update when it looks for a free missile slot.
    */
   public int slot;

   /**
    * One entry per sprite in the wave: the first startCount are throwers, the rest are targets.
    * effects is parallel to it, so effects[i] is the hit effect of sprites[i].
    */
   private Dialog[] sprites;
   private Dialog[] effects; //hit effects


   //data

   private byte spriteCount; //total sprites in one round
   private byte startCount; //# of type 0 sprites placed at start
   private byte randomCount; //# of sprites with a random type
   private byte jitterFlag; //type 0 sprites jitter sideways when above zero
   private byte moveKind; //0 = not moving, 1= horiz only, 2 = horiz vert
   private byte jitter; //how much type 0 sprites jitter (if jitterFlag > 0)

   private byte moveSpeed; //speed of moving sprites

   private byte minRandomType; //range of random sprite types
   private byte maxRandomType;

   private int minBound; //min and max movement bounds in X
   private int maxBound; //for type 0 sprites
   private int leftBound; //movement bounds of the other sprites
   private int topBound;
   private int rightBound;
   private int bottomBound;
   /**
    * Set to randomCount by reset and lowered by report for each action-1 result outside mode 5;
    * once it reaches zero, drawMessage rebuilds the wave.
    */
   private byte remaining; //targets left this round
   private byte goal; //score needed to finish
   /**
    * In mode 5 report raises it; in the other modes checkMissile raises it after a hit or catch.
    * report compares it with goal.
    */
   private byte score;
   public byte wobble; //horizontal spread of missile targets
   /**
    * Read from column 0 of the level row. It picks the layout in reset and the rules in
    * checkMissile, and it is also the first value of state.
    */
   public byte mode;
   private byte speedBase; //base speed of launched missiles
   private byte lives; //starting tries, only for mode 1
   private byte tries; //tries left, only for mode 1
   private int timeLeft; //counts down outside mode 1
   private byte tickCounter; //ticks until timeLeft drops
   private byte slotCount; //active throwers in mode 4
   private byte accuracy; //chance of aimed throws
   /**
    * 0 is play. 1 to 5 show the mode's intro box, 8 and 9 show the lose and goal messages, which
    * lead to 7 and 6. 10 to 13 show short hit or miss notes, and values of 70 and above read their
    * own text group.
    */
   public byte state;
   public byte drawFlag; //0 = none, 1=show 2=erase
   /**
    * Used only in mode 5: a queue of three cards, where entry 0 is the card the player must match.
    * The type and face ranges come from columns 6 to 9 of the level row.
    */
   private byte []cardTypes; private byte []cardFaces; private byte minType; private byte maxType; private byte minFace; private byte maxFace;
   private byte variant; //0 = one hit per target, else targets take several hits
   /**
    * solved is set when a return matches card 0. drawCards then counts solveTimer up once per
    * frame and deals the next card when it passes 50.
    */
   public int solveTimer; public boolean solved;
   public int stateLength; //decided by particular state
   public int frame; //also set by particular state
   /**
    * messageLines holds the title (0), body (1) and closing line (2) of a box message, and
    * textRows holds the body wrapped to the box width. faces holds the card face texts that
    * cardFaces indexes into.
    */
   private byte[][] messageLines; private byte[][] textRows; private byte [][] promptLines; private byte[][] faces;


   /**
    * Copies the canvas's renderer, rally controller and menu references, so the canvas must have
    * set those fields before this object is built.
    */
   public MiniGame(TennisCanvas game){
      this.game = game;
      renderer = this.game.renderer;
      rally = this.game.rally;
      menu = this.game.menu;
   }


   /**
    * level selects the row of the mini-game data to load. The order matters: spriteRects must be
    * filled before reset and dealCards read it, the mode fields must be set before the mode
    * branches, and reset runs before the rally positions are reset.
    */
   public final void start(byte level){

      // Default prompt lines. drawMessage swaps them for group 3 for states of 70 and above.
      promptLines = renderer.readLines(4,1);

      //Load minigame positional info, for drawing purposes.

      renderer.loadText("DataQvga/otherposition.txt",0);

      game.spriteRects = null;
      renderer.parseValues(1,0);
      // The first row of the position file gives the row count and the column count of the
      // rectangle table. Each later row is x, y, width, height in the mini-game image.
      game.spriteRects = new byte[renderer.values[0][0]][renderer.values[0][1]];

      for (index = 0; index < renderer.values[0][0]; ++index) {
         for (column = 0; column < renderer.values[0][1]; ++column) {
            // parseNumber consumes the next number at cursor 0, so the table is filled row by row.
            game.spriteRects[index][column] = (byte) renderer.parseNumber(renderer.cursors[0],0); //0 xpos, 1 ypos
         }
      }

      renderer.loadText("DataQvga/minigamedata.txt",0);

      // The row for this level holds 17 settings. Columns 6 to 9 mean card ranges in mode 5 and
      // movement settings in the other modes.
      renderer.parseValues(level,0);

      score = 0;

      mode = (byte) renderer.values[0][0];
      startCount = (byte) renderer.values[0][1];
      jitterFlag = (byte) renderer.values[0][2];
      jitter = (byte) renderer.values[0][3];
      wobble = (byte) renderer.values[0][4];
      randomCount = (byte) renderer.values[0][5];

      // In mode 5 the movement and random type fields are not read, so they keep any values from
      // an earlier start; on the first start they are 0, which means no movement.
      if(mode == 5){
         minType = (byte) renderer.values[0][6];
         maxType = (byte) renderer.values[0][7];

         minFace = (byte) renderer.values[0][8];
         maxFace = (byte) renderer.values[0][9];

      }else{
         moveKind = (byte) renderer.values[0][6];
         moveSpeed = (byte) renderer.values[0][7];
         minRandomType = (byte) renderer.values[0][8];
         maxRandomType = (byte) renderer.values[0][9];
      }
      variant = (byte) renderer.values[0][10];
      slotCount = (byte) renderer.values[0][11];
      speedBase = (byte) renderer.values[0][12];
      accuracy = (byte) renderer.values[0][13];
      lives = (byte) renderer.values[0][14];
      goal = (byte) renderer.values[0][15];
      timeLeft = renderer.values[0][16];

      // With 10 the clock drops once every 11 play ticks, because update counts down to -1 before
      // it reloads the counter.
      tickCounter = 10;

      // The prize is worked out here before play starts. drawMessage adds it to the player's money
      // when the goal state ends.
      game.prizeAmount = menu.scoreBonus(game.prizeAmount,0,true);

      game.selectedProfiles[0] = game.profiles[game.playerIndex];
      //Get the player's appearance ids
      byte spriteId = game.selectedProfiles[0].spriteId;
      byte paletteId = game.selectedProfiles[0].paletteId;
      byte topId = game.selectedProfiles[0].topId;
      byte bottomId = game.selectedProfiles[0].bottomId;
      // Loads the chosen player's look into sprite slot 0 so that the rally code can draw the
      // player during the mini-game.
      rally.loadPlayerSprite(0, spriteId, paletteId, topId, bottomId, true, false);

      // These defaults apply to modes 2 and 3. The branch below changes them for modes 1, 4 and 5.
      tries = 0;
      game.ballCount = 1;
      rally.servingPlayer = 1;
      game.shotCount = 0;

      faces = null;
      cardTypes = null; cardFaces = null;

      // Mode 1 has the player serve and counts tries, mode 4 uses slotCount throwers, and mode 5
      // deals three cards before the first reset.
      if(mode == 1){
         rally.servingPlayer = 0;
      }else if(mode==4){
         game.ballCount = slotCount;
      }else if(mode==5){
         cardTypes = new byte[3];
         cardFaces = new byte[3];

         // Face texts come from text group 85, so maxFace has to stay below the number of lines
         // read.
         faces = renderer.readLines(85,1);
         // true fills all three cards at once. Later calls shift the queue instead.
         dealCards(true);
      }

      if(mode == 1){
         // Tries are used only in mode 1; in the other modes they stay 0 and drawTries is never
         // enabled.
         tries = lives;
      }

      game.miniGameImage = null;
      game.miniGameImage = renderer.loadImage("minigame");

      // Starting in the state equal to mode makes the first drawMessage show that mode's intro
      // box, read from text group state+50.
      state = mode;
      stateLength = 0;
      solveTimer = 0;
      solved = false;

      reset();
      rally.resetPositions();

   }


   /**
    * Rebuilds every sprite for a new wave. The first startCount sprites are type 0 throwers, and
    * the next randomCount get a random type between minRandomType and maxRandomType.
    */
   public final void reset(){
      //variables to keep track of how many more sprites we need to "start" in THIS case...
        int startLeft = startCount;
        int randLeft = randomCount;
      // Only targets count toward clearing the wave; throwers never do.
      remaining = randomCount;

      //Not affected by mode.
      game.aimDirection = 0;
      // Cancels any result message still counting down in report, so it cannot fire during the new
      // wave.
      game.messageActive = 0;


      spriteCount = (byte)(startCount+randomCount);

      //Reallocate and reinit sprites.
      sprites = null;
      effects = null;
      // New arrays are made for every wave, so sprite and effect state never carries over between
      // waves.
      sprites = new Dialog[spriteCount];
      effects = new Dialog[spriteCount];

      for(index=0; index < sprites.length; index++){
         sprites[index] = new Dialog();
         effects[index] = new Dialog();
      }

      //Types.
      for(index=0;index<spriteCount;index++){

         // The first startCount slots become throwers and the next randomCount become targets with
         // a random type. Every slot set here gets state 1.
         if(startLeft>0){
            sprites[index].state=1;
            sprites[index].type=0;
            startLeft--;
         }
         else if(randLeft>0){
            sprites[index].state=1;
            sprites[index].type=(byte)renderer.random(minRandomType,maxRandomType);
            randLeft--;
         }

         sprites[index].dx=0;
         sprites[index].dy=0;
         // Every sprite set above has state 1, so each gets a delay here. reset sets the throwers'
         // delay again further down.
         if(sprites[index].type==0||sprites[index].state==1){sprites[index].delay=(byte)renderer.random(10,30);}

      }

      //Initial positions (both counters are back at zero here).
      for(index=0; index<spriteCount; index++){
         if(sprites[index].state==1){
            //Sprite source rectangle x,y,w,h
            sprites[index].srcX = game.spriteRects[sprites[index].type][0];
            sprites[index].srcY = game.spriteRects[sprites[index].type][1];
            sprites[index].width = game.spriteRects[sprites[index].type][2];
            sprites[index].height = game.spriteRects[sprites[index].type][3];

            if(mode == 1){
               // Mode 1 puts every sprite, throwers included, in one of the columns 13 pixels
               // apart from shortRectX+4, and steps each one 7 pixels lower. For example, the
               // third sprite sits at upperLine+9.
               sprites[index].x = rally.shortRectX + renderer.random(0,3)*13 + 4;
               sprites[index].y = rally.upperLine - 5 + randLeft*7;
               randLeft++;

            }else if(mode == 2){
               if(sprites[index].type == 0){
                  sprites[index].y = rally.courtTop-5;
                  // Throwers are centred in a row 20 pixels apart. With startCount 3, the offset
                  // is 1*20, so they sit at centerX-20, centerX and centerX+20.
                  sprites[index].x = game.centerX - (startCount>>1)*20 + startLeft*20;
                  startLeft++;
               }else{
                  int rnd = renderer.random(0,10);
                  int ylen = (rally.upperBandH*2)-5;
                  // An even draw puts the target near the right edge and an odd one near the left,
                  // each moved inward by the drawn value.
                  if(rnd%2==0){
                     sprites[index].x = game.screenWidth - 20 - rnd;
                  }else{
                     sprites[index].x = 10 + rnd;
                  }
                  // Targets are spread evenly down a height of 2*upperBandH-5. With upperBandH
                  // 40 and 5 targets the step is 75/5 = 15 pixels.
                  sprites[index].y=rally.courtTop+2 + randLeft*(ylen/randomCount);
                  randLeft++;
               }
            }else if(mode == 3){
               if(sprites[index].type == 0){
                  sprites[index].y = rally.courtTop - 5;
                  sprites[index].x = game.centerX - (startCount>>1)*20 + startLeft*20;
                  startLeft++;
               }else{
                  // The width is split into randomCount+2 gaps so that targets centre on the
                  // screen. With shortRectW 120 and 4 targets the span is 20, and x runs from
                  // centerX-60 in steps of 20.
                  int span = rally.shortRectW / (randomCount+2);
                  // Depth below the court top is random for each target, so the row is uneven.
                  sprites[index].y = rally.courtTop + renderer.random(1,25);
                  sprites[index].x = game.centerX - (randomCount+2)/2*span + randLeft*span;
                  randLeft++;
               }
            }else if(mode == 4||mode == 5){
               if(sprites[index].type == 0){
                  sprites[index].y = rally.courtTop - 5;
                  sprites[index].x = game.centerX - (startCount>>1)*20 + startLeft*20;
                  startLeft++;
               }
            }
            // The old rectangle starts at the spawn spot so that the first erase restores the
            // right area.
            sprites[index].oldX = sprites[index].x;
            sprites[index].oldY = sprites[index].y;
            sprites[index].oldWidth = sprites[index].width;
            sprites[index].oldHeight = sprites[index].height;

            if(sprites[index].type==0){
               // Throwers wait 15 to 40 ticks before their first throw. update fires once the
               // counter passes this delay.
               sprites[index].delay=(byte)renderer.random(15,40);
               sprites[index].counter=0;
            }
         }
      }

      //sprite movement constraints
      minBound = rally.courtLeft;
      maxBound = rally.courtLeft + rally.courtWidth;
      if(mode==1){
         // Mode 1 keeps targets in the left half of zone A, with a 2-pixel margin, and within one
         // band below upperLine.
         leftBound = rally.zoneAX-2;
         rightBound = rally.zoneAX + (rally.zoneAW>>1);
         topBound = rally.upperLine;
         bottomBound = topBound + rally.upperBandH;
      }
      else if(mode==2){
         leftBound = 10;
         rightBound = game.screenWidth - 20;
         topBound = rally.courtTop;
         bottomBound = rally.courtBottom;
      }
      else{
         leftBound = rally.zoneBX;
         rightBound = rally.zoneBX + rally.zoneBW;
         topBound = rally.courtTop;
         bottomBound = rally.courtBottom;
      }

      //Update court.
      if(mode==1){rally.resetPositions();drawFlag=1;}else{drawFlag=0;}
      frame = 0;
      // checkMissile reports a mode 1 miss only while ballLive is set, so a new wave starts with
      // no ball in play.
      game.ballLive = false;
   }

   //restores the background under sprites and effects
   public final void erase(Graphics g){
      // Copies the background buffer over each sprite's and effect's last drawn rectangle. It must
      // run before draw, or old images stay on screen.
      for(index=0;index<spriteCount;index++){

         if(sprites[index].state!=0){
            renderer.drawImageAnchored(g,game.buffer, sprites[index].oldX, sprites[index].oldY,sprites[index].oldX, sprites[index].oldY,sprites[index].oldWidth, sprites[index].oldHeight, 34);
         }
         if(effects[index].state!=0){
            renderer.drawImageClipped(g,game.buffer, effects[index].oldX, effects[index].oldY,effects[index].oldX, effects[index].oldY, effects[index].oldWidth, effects[index].oldHeight);
            // An effect that updateEffects has ended is erased once here and then switched off.
            if(effects[index].state==2){effects[index].state=0;}
         }

      }
   }


   /**
    * Runs only in mode 5. It draws two card backs side by side at the centre, then the first two
    * queued cards as rows. A type 0 card shows only its face text; other types also show an icon
    * to the left of the text.
    */
   public final void drawCards(Graphics g){

      if(mode==5){
      int offset = 0;
      // Rectangle 13 is the card back. Its size also sets the row spacing.
      byte cardWidth = game.spriteRects[13][2];
      byte cardHeight = game.spriteRects[13][3];


      int cardX = 0;
         int rowY = 0;
      cardX = offset + game.centerX;
      renderer.drawImageClipped(g,game.miniGameImage,cardX-cardWidth,7, game.spriteRects[13][0], game.spriteRects[13][1], cardWidth, cardHeight);
      renderer.drawImageClipped(g,game.miniGameImage,cardX,7, game.spriteRects[13][0], game.spriteRects[13][1], cardWidth, cardHeight);

      for(index=0;index<2;index++){
         // Row 0 is at y 6. Row 1 is one cardHeight lower, using whatever height row 0 left after
         // it read an icon rectangle.
         rowY =  6+(cardHeight*index);

         // Once a call, on the first row: when the solve delay ends, the next card is dealt (on the
         // shared index, so it is set back) and the missile and its two effects go into state 2.
         if(solved && index == 0){
            if(solveTimer>50){
               dealCards(false);
               index = 0;
               solveTimer = 0;
               solved = false;

               game.redrawAll = true;
               game.balls[0].state = 2;
                game.balls[0].active = 2;
                   game.ballSprites[0][0].visible = 2;
                   game.ballSprites[0][0].mode = 2;
                   game.ballSprites[0][0].frame = 0;
                   game.ballSprites[0][1].visible = 2;
                   game.ballSprites[0][1].frame = 0;
            }else{
               solveTimer++;
            }
         }

            if(cardTypes[index]==0){
               if(solved){

                    // Reads as (blink phase and row 0) or row 1. Row 1 is always drawn, while row
                    // 0 blinks every 6 frames; solveTimer 0 to 5 shows it and 6 to 11 hides it.
                    if(solveTimer/6%2 == 0&& index == 0 || index != 0){
                      renderer.drawBytes(g,faces[cardFaces[index]],cardX,rowY-1, 17, 0);
                    }
               }else{
                  renderer.drawBytes(g,faces[cardFaces[index]],cardX,rowY-1, 17, 0);
               }

            }else{
               // Icon rectangles start at row 14, so card type 1 uses 14 and type 2 uses 15.
               int iconRow = 14+(cardTypes[index]-1);
               byte iconWidth = game.spriteRects[iconRow][2];
               //the card height carries over to the next row
               cardHeight = game.spriteRects[iconRow][3];
               // Half the text width, based on font 0's character width. With 4 characters 6
               // pixels wide it is 12, so the text starts at cardX-12+iconWidth and the icon at
               // cardX-12-iconWidth.
               int halfTextWidth = faces[cardFaces[index]].length*renderer.charWidths[0];
               halfTextWidth = halfTextWidth >> 1;
               if(solved){
                    if(solveTimer/6%2 == 0&& index == 0 || index != 0){
                  renderer.drawBytes(g,faces[cardFaces[index]],cardX-halfTextWidth+iconWidth,rowY-1,20,0);
                      renderer.drawImageClipped(g,game.miniGameImage,cardX-halfTextWidth-iconWidth,rowY-1,game.spriteRects[iconRow][0], game.spriteRects[iconRow][1], iconWidth, cardHeight);
                 }
            }else{
                  renderer.drawBytes(g,faces[cardFaces[index]],cardX-halfTextWidth+iconWidth,rowY-1,20,0);
                  renderer.drawImageClipped(g,game.miniGameImage,cardX-halfTextWidth-iconWidth,rowY-1,game.spriteRects[iconRow][0], game.spriteRects[iconRow][1], iconWidth, cardHeight);
              }
            }

      }
      }

   }

   /**
    * With fill, all three cards are dealt at random. Otherwise the queue shifts left by one, so
    * card 1 becomes the card to match, and a new random card goes at the end. It uses the shared
    * index field.
    */
   public final void dealCards(boolean fill){
      if(fill){
         for(index=0;index<cardFaces.length;index++){
            cardTypes[index] = (byte) renderer.random(minType,maxType);
            cardFaces[index] = (byte)renderer.random(minFace,maxFace);
         }
      }else{
         for(index=0;index<cardFaces.length-1;index++){
            cardTypes[index] = cardTypes[index+1];
            cardFaces[index] = cardFaces[index+1];
         }
         //Add another
         cardTypes[ cardFaces.length -1] = (byte) renderer.random(minType,maxType);
         cardFaces[ cardFaces.length -1] = (byte)renderer.random(minFace,maxFace);
      }
   }




   //Draws the message of the current state and advances to the next state when it has run out.
   public final void drawMessage(Graphics g){
               //temps
               int x, y;

               // Each state has two phases. When stateLength is 0 the state loads its text, sets
               // frame to 0 and sets stateLength as its length in frames. Later calls draw it
               // until the check at the end moves to the next state.
               if(state==9){ //goal reached

                 if(stateLength==0){

                  game.playSound(3,false,0,true);

                  frame=0;
                  menu.lines = renderer.readLines(60,1);
                  // Goal message length is 2 frames per character plus 4. A 10-character line
                  // lasts 24 frames.
                  stateLength = (menu.lines[0].length*2)+4;

               }else{

                  int[] fonts = new int[] {0,0,0,0,0};

                  x = game.centerX;
                  y = game.centerY;

                  // Font index goes up every 2 frames and is held at the last entry.
                  int idx = frame/2;
                  if(idx>fonts.length-1){idx=fonts.length-1;}

                  game.redrawAll = true;

                  renderer.drawBytes(g,menu.lines[0],x,y,33,fonts[idx]);

               }

               }else if(state==8){ //out of time or tries

               if(stateLength==0){ //Init string drawing...

                  frame=0;
                  menu.lines = renderer.readLines(61,1);
                  // Lose message length is 3 frames per character plus 4, so the typing reveal
                  // below ends before the state does. An 8-character line lasts 28 frames.
                  stateLength = (menu.lines[0].length*3)+4;

               }else{ //string draw type

                  // Starts half the line's width left of centre, using half a character width for
                  // each character.
                  x =  game.centerX-((menu.lines[0].length)*(renderer.charWidths[0]/2));
                  y = game.centerY;

                  // Vertical offset chosen by frame/3. The text stays still for 15 frames, then
                  // drops by 2, 3 and 4 pixels at frames 15, 18 and 21 and stays there.
                  int[] offsets = new int[] {0,0,0,0,0,2,3,4,};

                  int idx = frame/3;
                  if(idx>offsets.length-1){idx=offsets.length-1;}

                  // One more character appears every 3 frames. At frame 9 three characters are
                  // shown.
                  int shownChars =  frame/3;
                  if(shownChars>menu.lines[0].length){shownChars = menu.lines[0].length;}

                  game.redrawAll = true;

                  renderer.drawText(g,new String(menu.lines[0],0,shownChars),x,y+offsets[idx],36,0);

               }

               }else if(state>=10 && state <= 13){ //result of a single hit or miss

               if(stateLength==0){

                  frame=0;

                  // States 10 to 13 map to text groups 62 to 65. report picks 12 or 13 for misses
                  // and 10 or 11 for the other results.
                  int msgType = 62+(state-10);

                  menu.lines = renderer.readLines(msgType,1);
                  stateLength = 12;

               }else{

                  int[] fonts = new int[] {0,0,0,0};

                  int idx = frame/3;
                  if(idx>fonts.length-1){idx=fonts.length-1;}

                  // Drawn beside the player sprite's top-left point, 20 pixels to the right and 5
                  // pixels up.
                  x = game.playerOne.x - game.playerOne.offsetX;
                  y = game.playerOne.y - game.playerOne.offsetY - 5;

                  game.redrawAll = true;

                  renderer.drawBytes(g,menu.lines[0],x+20,y,40,fonts[idx]);

               }

               }else if(state!=0){

               // Any other nonzero state shows a scrolling message box for 600 frames.
               if(stateLength==0){ //Init message drawing...

               int points = 0;

                  menu.resetScroll(2);

            renderer.setSeparator(';');

                  frame=0;
                  stateLength = 600;

                  // States below 70 read group state+50, so state 6 reads 56. Higher states read
                  // their own number.
                  if(state>=70){
                     messageLines = renderer.readLines(state,1);
                  }else{
                     messageLines = renderer.readLines(state+50,1);
                  }
                  game.boxWidth=game.screenWidth-16;

                  if(state < 70){
                     if(state==6){
                        points = game.prizeAmount;
                     }
                  }

                  if(game.boxWidth<game.screenWidth-30){
                  game.boxWidth=game.screenWidth-30;
               }
                  // State 7 shows only the body. Other states below 70 add the closing line after
                  // the body, and state 6 puts the prize amount in front of it.
                  if(state==7){

                  textRows = renderer.splitRows(messageLines[1], game.boxWidth, renderer.charWidths[0]);
                  }else{

                  if(state < 70){
                  String closingLine = new String(messageLines[2]);
                  if(state==6){
                     closingLine = points + " " + closingLine;
                  }else{
                     closingLine = " " + closingLine;
                  }

                  // The closing line is copied one byte past the end of the body, so one zero byte
                  // separates the two parts in the joined text.
                  byte[] joined = new byte[messageLines[1].length+closingLine.length()+1];

                  System.arraycopy(messageLines[1], 0, joined, 0, messageLines[1].length);
                  System.arraycopy(closingLine.getBytes(), 0, joined, messageLines[1].length+1, closingLine.getBytes().length);

               textRows = renderer.splitRows(joined, game.boxWidth, renderer.charWidths[0]);

                  }else{

                     textRows = renderer.splitRows(messageLines[1], game.boxWidth, renderer.charWidths[0]);

                     // Boxes for states of 70 and above replace the prompt with group 3, which the
                     // typing prompt below cycles through.
                     promptLines = renderer.readLines(3,1);

                  }

                  }

                  // The box is the screen height minus four text lines, centred on the screen.
                  game.scrollH = game.screenHeight - renderer.charHeights[0]*4;

                  game.scrollX = game.centerX - (game.boxWidth>>1);
                  game.scrollY = game.centerY - (game.scrollH>>1);

            }else{

               // The whole screen is cleared to colour 0 on every frame of the box.
               renderer.fillArea(g, 0, 0, game.screenWidth, game.screenHeight, 0); //clear


                int titleY = game.scrollY + 2;
                int lineHeight = renderer.charHeights[0] + (renderer.charHeights[0]>>2);

                menu.drawScrollText(g,messageLines[0],8,titleY,game.boxWidth,0,0,0,true);

                // The body starts 5 pixels below the title area, whose height is HUD region 21.
                int bottom = game.scrollY + game.hudRegions[21][3];

                if(state < 70){
                menu.drawScrollList(g,textRows,8,bottom+5,game.boxWidth,game.scrollH-renderer.charHeights[0]*2,0,1,3+1,frame,false);
                }else{
                menu.drawScrollList(g,textRows,8,bottom+5,game.boxWidth,game.scrollH-renderer.charHeights[0]*2,0,1,3+1,frame,true);
                }

                if(state < 70){

                int promptY = 0;

                if(state==6){
                  // State 6 puts the prompt two line heights under the box, the other states one.
                  // The next line keeps it at least 5 pixels above the bottom of the screen.
                  promptY = game.scrollY + game.scrollH + lineHeight + lineHeight;
                }else{
                  promptY = game.scrollY + game.scrollH + lineHeight;
                }

                if(promptY>game.screenHeight-5){promptY=game.screenHeight-5;}

                renderer.drawBytes(g, promptLines[0], 0, promptY, 36, 0);

                }else{

                    // Shows the first (frame+2) mod length characters, so the prompt keeps typing
                    // itself out. With a 5-character prompt, frame 0 shows 2 characters and frame
                    // 3 shows none.
                    String promptPart = new String(promptLines[0],0,(frame+2)%promptLines[0].length);

                    x = game.screenWidth-10;
                    y = game.screenHeight-10;

                    renderer.drawText(g,promptPart,x,y,40,0);

                }

            }

         }


         if(state!=0){
         // Goal ends in 6, lose ends in 7, and 10 and above end in play state 0. States 1 to 7 are
         // left unchanged, so their message restarts from its first phase.
         if(frame>=stateLength-1){

            // After the goal message, the game moves to state 6 and adds the points to the total.
            // The counter at tournamentRounds[9] is kept between 35 and 39 once it passes 39.
            if(state==9){
               state=6;
             game.tournamentRounds[9]++;
                      if(game.tournamentRounds[9] > 39){
                     game.tournamentRounds[9] = 35;
                   }
                   // The prize is added to the money before progress is handled.
                   game.money += game.prizeAmount;

                  game.handleProgress(1);
            }else if(state==8){
               state=7;

            }else if(state>=10){

               state=0;

            }

            // This runs after every state change. In mode 1, or once no targets remain, the court
            // is redrawn with no ball live. The check below reads as (variant 0 and mode 1) or no
            // targets left, and that decides when the wave is rebuilt.
            if(mode == 1 || remaining <= 0){
                  if(mode == 1){rally.resetPositions();drawFlag=1;}
                   game.redrawAll = true;
                   game.ballLive = false;
                  if(variant == 0 && mode==1||remaining<=0){reset();}
            }



            frame = 0;
            stateLength = 0;

            game.redrawAll = true;
         }

         // frame does not advance while the game is paused, so message timing waits with it.
         if(!game.paused){frame++;}

         }

      }


   /**
    * Tiles a w by h panel with HUD pieces. The top row uses region 22; below it, columns 0 and 1
    * use region 27, columns 2 and 3 use region 28, and the rest use 29. Columns round down and
    * rows round up, so the last tile of each row is drawn again flush with the right edge. For
    * example, with w 100 and tile width 16 there are 6 tiles and the extra one starts at x+84. A
    * 2-pixel white line closes the bottom.
    */
   public final void drawPanel(Graphics g,int x,int y,int w,int h){

            int col = 0;
            int row = 0;
         int tileW = game.hudRegions[29][2];
         int tileH = game.hudRegions[22][3];
         int numX = w/tileW;
         int numY = (h/tileH) + (h%tileH==0? 0:1); //similar to ceiling but integer
         int tileX, tileY;

         for(row=0;row<numY;row++){
         for(col=0;col<numX;col++){

            tileX = x + (col*tileW);
            tileY = y +(row*tileH);

             int region = 29;
               if(row == 0){region = 22;}
            else{
               region = 29;
               if(col==0 || col==1){
                  region=27;
               }else if(col==2 || col==3){
                  region=28;
               }
            }
               renderer.drawImageClipped(g,game.hudImage, tileX, tileY,
                    game.hudRegions[region][0],game.hudRegions[region][1], game.hudRegions[region][2],game.hudRegions[region][3]);

            if(col==numX-1){
                  renderer.drawImageClipped(g,game.hudImage, x+w-tileW, tileY,
                       game.hudRegions[region][0],game.hudRegions[region][1], game.hudRegions[region][2],game.hudRegions[region][3]);

            }

         }}

         renderer.fillArea(g,x,y+(numY*tileH),w,2,0xffffff);

   }



      //when we come back to the game...
      public final void resume(){
      // Only the end states leave the mini-game. State 6 (goal reached) also records the rating
      // it was won at, which keeps map slot 9 locked until the rating changes.
      if(state==6||state==7){
         if (state == 6) {
                  game.ranking = game.rating;
               }
         menu.resetState(3,7,0,0);

         // Drops the rectangle table and the mini-game image, so start must run again before any
         // draw or update.
         release(); //free mini-game data
       }
   }





   /**
    * Draws the score/goal box at the top right from rectangle 17. Outside mode 1 it also draws the
    * timer box at the top left from rectangle 11. Before each box is drawn, a strip one text line
    * high is restored from the buffer so that old digits are cleared.
    */
   public final void drawCounters(Graphics g){

            //Score and goal.
            int x=0, y=0;

            x = game.screenWidth-game.spriteRects[17][2];
            y = game.spriteRects[17][3];

             renderer.drawImageClipped(g, game.buffer, x, y-renderer.charHeights[0], x, y-renderer.charHeights[0], game.spriteRects[17][2], renderer.charHeights[0]);
             renderer.drawImageClipped(g,game.miniGameImage, x, y, game.spriteRects[17][0], game.spriteRects[17][1], game.spriteRects[17][2], game.spriteRects[17][3]);

            int halfChar = (renderer.charWidths[0]>>1);

            // Centre of the score box. The score goes half a character left of it, the slash at
            // it, and the goal to its right.
            x = game.screenWidth-game.spriteRects[17][2]+(game.spriteRects[17][2]>>1);
            y = game.spriteRects[17][3]+renderer.charHeights[0]-2;

            renderer.drawNumber(g,score,x-halfChar,y-renderer.charHeights[0]-1,0,false);

            // Goal offset is its digit count times the character width plus half a character. With
            // goal 15 and width 6 it is 12+3=15.
            int goalWidth = renderer.charWidths[0] * renderer.countDigits(goal);
            goalWidth += (renderer.charWidths[0]>>1); //half char pad
            int charHeight = renderer.charHeights[0];

            renderer.drawText(g,"/",x,y-1,33,0);
            renderer.drawNumber(g,goal,x+goalWidth,y-charHeight-1,0,false);


            if(mode != 1){
               int timerY=game.spriteRects[11][3];
               int timeDigits = renderer.countDigits(timeLeft);
               charHeight = renderer.charHeights[0];

             renderer.drawImageClipped(g, game.buffer, 1, timerY-1, 1, timerY-1, game.spriteRects[11][2], charHeight);
               renderer.drawImageClipped(g,game.miniGameImage, 1, timerY, game.spriteRects[11][0], game.spriteRects[11][1], game.spriteRects[11][2], game.spriteRects[11][3]);

             x = 1+(game.spriteRects[11][2]>>1);
             halfChar = (renderer.charWidths[0]>>1);

             // The time moves right by half a character per digit, so 3 digits at width 6 add 9.
             x += halfChar * timeDigits;

               //draw time left
               renderer.drawNumber(g,timeLeft,x+2,timerY-2,0,false);
             }


      }






   /**
    * Mode 1 shows the tries card above the player. drawFlag 1 erases the card at the player's
    * previous spot and draws it again on every frame; drawFlag 2 erases it once and then turns it
    * off.
    */
   public final void drawTries(Graphics g){

      if(drawFlag==0){return;}

      int x=0, y=0;
      byte cardWidth = game.spriteRects[12][2];
      byte cardHeight = game.spriteRects[12][3];

      //erase the previous card
      if(drawFlag!=0){

           // Same offset as the draw below, but from the previous position, so the area restored
           // is the one drawn last frame.
           x = game.playerOne.prevPosX-(cardWidth*2)+5;
           y = game.playerOne.prevPosY-(cardHeight*2)+5;

             renderer.drawImageClipped(g, game.buffer, x, y, x, y, game.spriteRects[12][2], game.spriteRects[12][3]);
             if(drawFlag==2){drawFlag=0;}
      }

      if(drawFlag==1){

         x = game.playerOne.x-(cardWidth*2)+5;
         y = game.playerOne.y-(cardHeight*2)+5;

         renderer.drawImageClipped(g,game.miniGameImage, x, y, game.spriteRects[12][0], game.spriteRects[12][1], game.spriteRects[12][2], game.spriteRects[12][3]);

         x = game.playerOne.x-cardWidth+2;
         y = game.playerOne.y-(cardHeight*2)+5+2;

         // The remaining tries are written inside the card, offset from its corner.
         renderer.drawNumber(g,tries,x,y,0,false);
      }

      //hide once the player leaves animation frames 53-55
      if(game.playerOne.action<53||game.playerOne.action>55){drawFlag=2;}
   }



   /**
    * Draws each sprite by state. State 1 is drawn as is, state 3 blinks between its new and old
    * type after a hit, and state 2 blinks out and then turns off. update advances the counters
    * used here, so blink steps last 2 ticks and end when counter/2 reaches 5. Effects, counters
    * and cards are drawn next, and report's countdown runs last.
    */
   public final void draw(Graphics g){
   //draw sprites

      for (index = 0; index < spriteCount; ++index) {
           if(sprites[index].state==1){


            renderer.drawImageAligned(g,game.miniGameImage, sprites[index].x, sprites[index].y,
               sprites[index].srcX, sprites[index].srcY,sprites[index].width,sprites[index].height,34);


              }
            else if(sprites[index].state==3){

               int blinkStep = sprites[index].counter/2;
               int shownType = 0;
               // On odd steps the previous type's rectangle is shown, which is the target's look
               // before this hit. Counter 2 and 3 give step 1.
               if(blinkStep%2==1){shownType=sprites[index].type-1;}
               else{shownType=sprites[index].type;}

               sprites[index].srcX = game.spriteRects[shownType][0];
                  sprites[index].srcY = game.spriteRects[shownType][1];
                  sprites[index].width = game.spriteRects[shownType][2];
               sprites[index].height = game.spriteRects[shownType][3];

            renderer.drawImageAligned(g,game.miniGameImage, sprites[index].x, sprites[index].y,
               sprites[index].srcX, sprites[index].srcY,sprites[index].width,sprites[index].height,34);

               if(sprites[index].counter/2 >= 5){sprites[index].state=1;}

              }
            else if(sprites[index].state==2){

               // A fleeing sprite is visible only on odd steps, that is at counters 2, 3, 6, 7 and
               // so on.
               if(sprites[index].counter/2%2 == 1){
            renderer.drawImageAligned(g,game.miniGameImage, sprites[index].x, sprites[index].y,
               sprites[index].srcX, sprites[index].srcY,sprites[index].width,sprites[index].height,34);
                  }

               if(sprites[index].counter/2 >= 5){sprites[index].state=0;}

              }



         if(effects[index].state==1){
            renderer.drawImageClipped(g,game.miniGameImage, effects[index].x, effects[index].y,
               effects[index].srcX, effects[index].srcY,effects[index].width,effects[index].height);
              }

            //remember drawn positions for erasing
            if(sprites[index].state==1){
               sprites[index].oldX = sprites[index].x;
            sprites[index].oldY = sprites[index].y;
            sprites[index].oldWidth = sprites[index].width;
            sprites[index].oldHeight = sprites[index].height;
         }
            if(effects[index].state==1){
               effects[index].oldX = effects[index].x;
            effects[index].oldY = effects[index].y;
            effects[index].oldWidth = effects[index].width;
            effects[index].oldHeight = effects[index].height;
         }
      }

   drawCounters(g);

   drawCards(g);

      // Advances any pending result message on every drawn frame.
      report(false,0);

   }



   /**
    * With set true, it records the result of an action (1 hit, 2 miss, other values such as 5 for
    * a partial hit) unless the game is in states 6 to 9. It picks the message state and starts a
    * 7-step countdown. With set false, each call counts down; when the count goes below 0, after 8
    * calls, the result is resolved.
    */
   public final void report(boolean set, int action){
      if(set){
         if(state < 6 || state > 9){
                   game.messageActive = 1;
            game.timer = 7;
                game.messageAction = (byte)action;

            if(game.messageAction == 2){
               state = (byte)renderer.random(12,13);
            }else{
               state  = (byte)renderer.random(10,11);
            }

                // Action 1 counts toward the round: in mode 5 it is a scored match, and in the
                // other modes one fewer target remains.
                if(game.messageAction == 1){
                  if(mode == 5){
                     score++;
                      solveTimer =0;
                  }else{
                     remaining --;
                 }
             }

                   stateLength = 0;
                   return;
                }
      }else{

        if(game.messageActive == 1){
               game.timer --;
               if(game.timer < 0){

                  if(mode == 1){
                     // With lives 3, tries go 3, 2, 1, 0, -1, so the fourth resolved result ends
                     // the round in state 8.
                     tries--;
                     if(tries < 0){
                        state = 8;
                        stateLength = 0;
                        tries = 0;
                     }
                  }

                  // Checked after tries, so reaching the goal on the last try still counts as a
                  // win.
                  if(score>=goal){
                         state = 9;
                        stateLength = 0;
                     }

                    game.timer = 0;
                    game.messageActive = 0;
                    game.messageAction = 0;
                  }
               }
            }

   }





   /**
    * Judges one missile, using rules that depend on the mode. Mode 4 scores catches, mode 5 checks
    * a return against card 0, and modes 2 and 3 test rising missiles against live targets. Mode 1
    * only checks after the loop whether the ball has dropped past the court.
    */
   public final void checkMissile(Missile missile, int missileSlot){

      for(index=0; index<spriteCount; index++){

         if(mode == 4){
               if(rally.canReach(game.playerOne,missile,0,1)){

                  // Catching a shot-type-2 missile (not yet bounced: its first bounce makes it type
                  // 1) scores. Any other costs a point, down to a floor of 0, and is sent back.
                  if(missile.shotType == 2){

                     // A caught missile is taken out of play and its slot marked with 2.
                     missile.state = 2;

                       game.balls[missileSlot].active = 2;

                       report(true, 1);

                       score++;

                  }else{
                     report(true, 2);
                     score--;
                     if(score<0){score=0;}
                     //pass back through
                        rally.aimShot(game.playerOne,missile,game.playerOne.side,(byte)0);
                  }
                  // The catch concerns the player, not the sprites: one check per missile.
                  break;

               }

         }else if(mode == 5){

            // Only a return the player has just hit, with no card waiting to be dealt, is judged.
            if(missile.lastHitter == game.playerOne.side && !solved && solveTimer == 0){
         int aim = game.aimDirection;
         boolean aimMatches = false;

           // A type 0 card accepts any aim (1 centre, 2 left, 3 right column key). The face must
           // still equal the return's shot type minus 2.
           if(cardTypes[0] == 0){
              aimMatches= true;
           }else{
                if(cardTypes[0] == aim){
                   aimMatches = true;
                }
             }

            if(aimMatches == true){
               // Mode 5 keeps one ball, so slot 0 holds this missile.
               if(cardFaces[0] == game.balls[0].shotType-2){
                  report(true, 1);
                     solved = true;
                     solveTimer = 0;
               }else{
                   report(true, 2);
                }

            }else{
                report(true, 2);

                }

               // Clearing lastHitter means this return is judged once; later passes of the loop
               // fail the check above.
               missile.lastHitter = -1;
            }

         }else{

            // Only live targets are tested; throwers are skipped.
            if(sprites[index].state==1&&sprites[index].type!=0){
           // Direction 2 is the upward flight that launch gives to shots from side 0.
           if(missile.dirY==2){

               // Cleared so that the launch back from side 1 below is not skipped by launch's
               // early return.
               missile.lastHitter = -1;

               if(rally.hits(sprites[index],missile)){
                     // From mode 3 up, a hit sends the missile back toward the player.
                     if(mode>=3){
                        launch(game.balls[missileSlot],1,(byte)2);
                     }

                   // An effect that is already playing is not restarted by a second hit.
                   if (effects[index].state != 1) {

                        effects[index].state=1;
                        effects[index].type=3;
                        effects[index].originX = missile.x;
                        effects[index].originY = missile.y;
                        // The missile's height is stored so that updateEffects can raise the
                        // explosion to where the missile is drawn.
                        effects[index].originZ = missile.height;
                        effects[index].counter = 0;

                     }

                     if(variant==0){ //only one hit
                        sprites[index].counter = 0; sprites[index].state=2;
                        report(true,1);
                        score++;
                     }else{

                        // Types 3 and 6 are final stages. Lower types move up one type per hit and
                        // blink in state 3, so a type 1 target takes three hits. Action 5 counts
                        // as a result but does not lower remaining.
                        if(sprites[index].type==3||sprites[index].type==6){ //last stage reached
                           sprites[index].counter = 0; sprites[index].state=2;
                           report(true,1);
                           score++;
                        }else{
                           sprites[index].type++;
                           sprites[index].counter = 0; sprites[index].state=3;
                           report(true,5);
                        }

                     }

               }else{
                  //missed: report once the missile has passed above the sprite
                  if(missile.y < sprites[index].y){
                     if(game.messageActive==0&&state==0){
                        report(true,2);
                     }
                  }
               }
            }
           }

         }


      }

      //No real collision for mode 1, just checking y
      if(mode==1){
         // A miss is counted once, and only while the ball is marked live.
         if(game.ballLive&&missile.y > rally.courtBottom){
              report(true, 2);
            game.ballLive = false;
         }
      }

   }





   /**
    * Runs one game tick: it moves sprites in state 1, lets throwers fire when their delay runs
    * out, advances the blink counters, and counts down the clock outside mode 1.
    */
   public final void update(){

      for(index=0; index<spriteCount; index++){
         if(sprites[index].state==1){
            if(sprites[index].type==0){

               // A thrower picks a random sideways step only when dx is 0; otherwise dx is set
               // back to 0. So it moves one step and then rests one tick.
               if(jitterFlag>0 && sprites[index].dx==0){
                     sprites[index].dx=(byte)renderer.random(-jitter,jitter);
               }else{
                  sprites[index].dx=0; sprites[index].dy=0;
               }

            }else{ //other cases
               // A target keeps its velocity until it hits a bound, which sets that axis to 0 and
               // so makes it pick a new random value. moveKind 1 changes only x.
               if(moveKind==1){

                  if(sprites[index].dx==0){
                     sprites[index].dx=(byte)renderer.random(-moveSpeed,moveSpeed); //one dir only
                  }

               }else if(moveKind==2){

                  if(sprites[index].dx==0){
                     sprites[index].dx=(byte)renderer.random(-moveSpeed,moveSpeed);
                  }
                  if(sprites[index].dy==0){
                     sprites[index].dy=(byte)renderer.random(-moveSpeed,moveSpeed);
                  }

               }else{
                  sprites[index].dx=0; sprites[index].dy=0;
               }

            }

         //Sprite source rectangle x,y,w,h

         sprites[index].srcX = game.spriteRects[sprites[index].type][0];
         sprites[index].srcY = game.spriteRects[sprites[index].type][1];
         sprites[index].width = game.spriteRects[sprites[index].type][2];
         sprites[index].height = game.spriteRects[sprites[index].type][3];

         sprites[index].x+=sprites[index].dx;
         sprites[index].y+=sprites[index].dy;

            if(sprites[index].type==0){
               // Stepping out of bounds undoes the step and zeroes the velocity, so a new
               // direction is picked next tick.
               if(sprites[index].x<minBound||sprites[index].x>maxBound){sprites[index].x-=sprites[index].dx; sprites[index].dx=0;}
            }else if(sprites[index].type!=0){
               if(sprites[index].x<leftBound||sprites[index].x>rightBound){sprites[index].x-=sprites[index].dx; sprites[index].dx=0;}
               if(sprites[index].y<topBound||sprites[index].y>bottomBound){sprites[index].y-=sprites[index].dy; sprites[index].dy=0;}
            }

         if(sprites[index].type==0){

            // Throw timers run only in play state 0, so no throws start while a message shows.
            if(state==0){

               sprites[index].counter++;
               if(sprites[index].counter>sprites[index].delay){
            // The first ball slot with state 0 takes the throw. If no slot is free, the throw is
            // skipped, but the delay below still restarts.
            for(slot=0; slot<game.ballCount;slot++){

                  if(game.balls[slot].state==0){

            int aim = 0;

                        // The draw mod 10 gives a value from 0 to 9, so accuracy 3 aims on 3 of
                        // the 10 values, and accuracy 10 or more always aims.
                        if(accuracy>renderer.random(0,100)%10){
            aim = 2;
            }

            rally.setupHitBall(sprites[index], game.balls[slot], slot, (byte)aim);

             int style = 2;

             // In mode 5, when card 0's face is 3 the throw uses style 4, the high slow arc in
             // launch.
             if(mode == 5){
                if(cardFaces[0] == 3){
                   style = 4;
               }
            }

                         // Launched from side 1, so the missile flies toward the bottom of the
                         // court with direction 1.
                         launch(game.balls[slot], 1, (byte)style);   //whose, side, style

                         game.ballSprites[slot][0].visible = 1;
                       game.ballSprites[slot][0].mode = 2;
                       game.ballSprites[slot][0].frame = 0;

                    break; //found available spot here
                  }
               }

                  if(mode==2&&state==3){
                     sprites[index].delay=(byte)renderer.random(55,100);
                  }else{
                  // The next throw from this thrower comes 15 to 55 ticks later.
                  sprites[index].delay=(byte)renderer.random(15,55);
                }
                  sprites[index].counter=0;

               }

            }

            }
         }else if(sprites[index].state==2){ //fleeing
            // These counters set the blink steps and the end of states 2 and 3 in draw.
            sprites[index].counter++;
         }else if(sprites[index].state==3){ //hit
            sprites[index].counter++;
         }
      }

      //outside mode 1 the time left drops every 11 ticks
      if(mode != 1){
         if(state==0){
         tickCounter--;
         if(tickCounter<0){
            tickCounter=10;
            timeLeft--;
            // timeLeft runs down to -1 before the lose state starts, so a start of 30 gives 31
            // drops of 11 ticks, 341 play ticks.
            if(timeLeft<0){state=8;timeLeft=0;stateLength=0;}
         }}
      }

   }


   /**
    * Runs the hit explosion animation. Counter values 0 to 3 show rectangles 7 to 10, centred on
    * the stored point and raised by its height. At counter 3 the effect moves to state 2, so the
    * counter never indexes past the fourth frame and erase clears it on the next pass.
    */
   public final void updateEffects(){
      for(index=0; index<spriteCount;index++){
         if(effects[index].state==1){


            // A change of type starts the animation from frame 0.
            effects[index].counter=effects[index].type!=effects[index].prevType ? (byte)0 : effects[index].counter;
            if(effects[index].type==3){
               byte[] explosionFrames = new byte[] {7,8,9,10};
               effects[index].frameId=explosionFrames[effects[index].counter];
               effects[index].frameCount=4;

               effects[index].srcX = game.spriteRects[ effects[index].frameId][0];
               effects[index].srcY = game.spriteRects[ effects[index].frameId][1];
               effects[index].width = game.spriteRects[ effects[index].frameId][2];
               effects[index].height = game.spriteRects[ effects[index].frameId][3];
             }

             if(effects[index].type==3){
               effects[index].x=effects[index].originX-(effects[index].width>>1);
               effects[index].y=effects[index].originY-(effects[index].height>>1)-(effects[index].originZ);
            }

             effects[index].prevType=effects[index].type;

             if(effects[index].counter>effects[index].frameCount-2&&effects[index].type==3){
                  effects[index].state=2;
             }

            effects[index].counter++;
        }
      }
   }


   /**
    * Sends the missile from a side to the other end: from side 0 toward the court top with
    * direction 2, and from any other side toward the bottom. It does nothing if the missile already belongs to that side.
    */
   public final void launch(Missile missile, int side, byte style){

         //Only if not already "this" way
         if(missile.lastHitter==side){ return; }

         if(missile.lastHitter==-1||missile.lastHitter!=side){
      missile.lastHitter=(byte)side;
      }

      missile.shotType = style;
        missile.dirY = (side==0) ? (byte)2:(byte)1;
        // Thrown from height 15, as RallyController.aimShot plays a plain stroke.
        missile.height = 15;

      // Style 4 arcs three times as high at speed speedBase+2. Other styles use speedBase+4.
      if(style==4){
         missile.peakHeight = rally.lineMargin *3;
         missile.speed = (byte)(speedBase+2);
      }else{//normal
         missile.peakHeight = rally.lineMargin +2;
         missile.speed = (byte)(speedBase+4);
      }
      // The arc runs from height 15 to the peak. With lineMargin 20, a normal throw peaks at 22
      // with a range of 7, and style 4 peaks at 60 with a range of 45.
      missile.baseHeight = missile.height; missile.heightRange = missile.peakHeight - missile.height;
      // Aimed within wobble pixels either side of the screen centre.
      missile.targetX = game.centerX + renderer.random(-wobble, wobble);
        // Shots from side 0 land 8 pixels below the court top; other sides land 15 pixels above
        // the court bottom.
        missile.targetY = (side==0)? rally.courtTop+8 : rally.courtTop+rally.courtHeight-15;

        rally.planTrajectory(missile, missile.targetX, missile.targetY);

        missile.bounces = 0; //no bounce yet
   }






//MUST BE CALLED FROM OWNING CLASS--
   public final void release(){ //arrays and objects

      // The canvas's rectangle table and the mini-game image are dropped along with the sprites,
      // so start must run again before the mini-game is drawn.
      game.spriteRects = null;
      game.miniGameImage = null;

      sprites = null;
      effects = null;

   }



}
