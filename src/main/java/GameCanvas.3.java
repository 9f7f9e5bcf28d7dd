/*
 * Runs the game loop on its own thread, repainting about every 66 ms and adding up play time and a
 * countdown while screen 8 is active, until the screen index becomes 11 and the MIDlet is
 * destroyed. All state is static and shared, so every method reads and writes the same camera,
 * screen, sprite and tile fields. setScreen moves between numbered screens and resets per-screen
 * cursors, text positions and music on each move. updateCamera moves the view toward a goal taken
 * from the focused actor or a zone actor, clamps it to world and zone bounds, adds shake and
 * publishes the result in viewRect. setTrackedActor and stopTrackedActor wall a zone in by
 * overwriting map tiles and later restore them from a stack.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final
class GameCanvas extends Canvas
implements cConst,
cLevel,
Runnable
{
    /**
     * Slots indexed by resource id; loadGameSprites fills slots 29 and 31 only for a moment, and
     * setScreen(9) releases slots 0 and 39.
     */
    public
    static
    Sprite[] sprites;
    private
    static
    Sprite menuSprite;
    private
    static
    Graphics graphics;
    /**
     * Current screen index; run keeps looping until it is 11.
     */
    private
    static
    int screen;
    /**
     * Screen active before the last setScreen call; drawSplash uses it to choose which splash
     * phase to draw.
     */
    private
    static
    int prevScreen;
    private
    static
    int returnScreen;
    /**
     * Reset to 0 on every screen change, so draw methods use it as a per-screen frame timer.
     */
    public
    static
    int frameCount;
    private
    static
    long frameStart;
    private
    static
    long elapsed;
    /**
     * Milliseconds left, lowered only on screen 8 while not paused and not frozen; set to -1 when
     * it reaches exactly 0.
     */
    private
    static
    int countdown;
    private
    static
    int playTime;
    private
    static
    boolean paused;
    private
    static
    int textScroll;
    public
    static
    int cameraX;
    public
    static
    int cameraY;
    /**
     * Position the camera moves toward; updateCamera closes half the gap per frame, up to
     * cameraSpeed.
     */
    public
    static
    int cameraGoalX;
    public
    static
    int cameraGoalY;
    private
    static
    int stepX;
    private
    static
    int stepY;
    private
    static
    int trackOffsetX;
    private
    static
    int trackOffsetY;
    /**
     * The four limits are extra bounds on the camera; a value of 0 turns that limit off, and a
     * reset through updateCamera clears all four.
     */
    public
    static
    int minCameraX;
    public
    static
    int maxCameraX;
    public
    static
    int minCameraY;
    public
    static
    int maxCameraY;
    /**
     * Largest camera step per frame; updateCamera keeps it between 14 and 28 once it has run.
     */
    private
    static
    int cameraSpeed;
    private
    static
    int lastAction;
    private
    static
    boolean cameraFrozen;
    /**
     * Visible area as left, top, right, bottom for the 240x320 view, rewritten at the end of every
     * updateCamera call.
     */
    public
    static
    short[] viewRect=new short[4];
    /**
     * Bit tested in updateCamera's flags: it snaps the camera to the hero instead of easing toward
     * it.
     */
    public
    static
    int cameraResetFlag=2;
    /**
     * Bit that keeps horizontal easing going even when the focused actor has no horizontal speed.
     */
    private
    static
    int cameraFollowFlag=4;
    public
    static
    Actor focusActor;
    private
    static
    int shakeOffset;
    public
    static
    Actor zoneActor;
    /**
     * Slide position and speed of a bar; setTrackedActor starts it at -52 moving by 4, and
     * stopTrackedActor sets it to -1 moving by -4.
     */
    private
    static
    int barPosition=0;
    private
    static
    int barSpeed=0;
    /**
     * Stack of (old tile, tile index) pairs written by blockTile, so 500 entries hold at most 250
     * blocked tiles.
     */
    private
    static
    int[] tileBackup=new int[500];
    /**
     * Index of the top used entry of tileBackup; -1 means empty.
     */
    private
    static
    int tileBackupTop=-1;
    /**
     * Frames of shake left; its value is also the shake size in pixels for the current frame.
     */
    static
    int shakeTime;
    private
    static
    boolean shakeUp;
    private
    static
    Sprite splashSprite;
    private
    static
    Sprite uiSprite;
    private
    static
    Sprite iconSprite;
    private
    static
    Sprite softKeySprite;
    private
    static
    Sprite hudSprite;
    private
    static
    Sprite effectSprite;
    private
    static
    Sprite effectOverlaySprite;
    private
    static
    int optionIndex;
    public
    static
    int extraCount;
    public
    static
    int[] slotValues=new int[2];
    public
    static
    int[] slotTargets=new int[2];
    public
    static
    int[] slotCounts=new int[2];
    public
    static
    int[] slotLevels=new int[2];
    public
    static
    int points=0;
    public
    static
    int pointLimit=300;
    public
    static
    int[] slotStates=new int[2];
    private
    static
    boolean hasSave;
    public
    static
    int optionValue=0;
    private
    static
    int shopCursor;
    private
    static
    boolean clearPending;
    public
    static
    int stage;
    public
    static
    boolean dialogOpen;
    /**
     * Entry 2 adds up milliseconds spent on screen 8 while not paused.
     */
    private
    static
    int[] stats;
    private
    static
    int menuCursor;
    private
    static
    int menuScroll;
    private
    static
    boolean introSeen;
    static
    Sprite statusSprite;
    public
    static
    Actor dialogActor;
    public
    static
    Actor hero;
    /**
     * Tiles per map row, used to turn (x, y) tile coordinates into an index into tiles.
     */
    public
    static
    int mapWidth;
    private
    static
    int worldWidth;
    private
    static
    int worldHeight;
    private
    static
    byte[] tiles;
    /**
     * Text tables indexed as [table][id]; setScreen rewrites some entries in place.
     */
    private
    static
    String[][] texts;
    private
    static
    boolean inGameMenu;
    private
    static
    boolean timerFrozen;
    private
    static
    Player player;
    private
    static
    int currentMusic;
    private
    static
    int resumeMusic;
    private
    static
    int musicDelay;
    /**
     * Starting y and line count for scrolling text, set by setScreen for screens 9, 52 and 60.
     */
    private
    static
    int textTop;
    private
    static
    int textLines;
    private
    static
    boolean fromStageStart;
    private
    static
    int pauseCursor;
    /**
     * When not null at loop exit, run asks the platform to open it before destroying the app.
     */
    private
    static
    String exitUrl;
    private
    static
    int particleCount;
    private
    static
    boolean particlesOff;

    /**
     * Draws the splash in two phases chosen by prevScreen: the animation that leads to screen 67,
     * or the first phase that waits for a key.
     */
    private
    static
    void
    drawSplash(){
        // On entry from screen 23, animation 2 plays to its last frame, then the sprite is
        // released, screen 67 is shown and music track 0 loops.
        if(prevScreen==23)
        {
            clearScreen();
            splashSprite.drawAnimation(graphics,2,frameCount,0,0,0,0,0);
            if(frameCount>=splashSprite.getFrameCount(2)-1)
            {
                splashSprite=null;
                setScreen(67);
                playMusic(0,0,-1,true);
                return;
            }
        }
        else
        {
            clearScreen();
            // The sprite is loaded on the first frame only; any load error is swallowed.
            if(splashSprite==null)
                try
                {
                    clearStage();
                    openResource("/2");
                    (splashSprite=loadSprite(36)).loadFrames(0,0,-1,-1);
                    splashSprite.finishLoading();
                    closeResource();
                }catch(Exception exception){}
            splashSprite.drawAnimation(graphics,3,0,0,0,0,0,0);
            // Both key masks lead to screen 11, which ends the run loop; only the first records a
            // page to open on exit.
            if(isJustPressed(327712))
            {
                exitUrl="http://wap.portal.example/?from=game";
                setScreen(11);
                return;
            }
            if(isJustPressed(131072))
            {
                exitUrl=null;
                setScreen(11);
            }
        }
    }

    /**
     * Loops the current stage's music track from cLevel.stageMusic.
     */
    private
    static
    void
    showStageBanner()
    {
        playMusic(0,cLevel.stageMusic[stage],-1,true);
    }

    /**
     * Moves to screen next and applies that screen's setup: cursors, text positions, music and the
     * dialog flag.
     */
    public
    static
    void
    setScreen(int next){
        // Asking for the current screen does nothing, so nothing on it is reset.
        if(screen==next)return;
        clearPending=false;
        // Screen 9 releases the menu sprite and sprite slots 0 and 39; on stage 10 it also
        // prepares text 173 to scroll from y 220.
        if(next==9){
            if(stage==10){
                textTop=220;
                textLines=countLines(texts[0][173],200);
            }
            menuSprite=null;
            stopPlayer();
            stopPlayer();
            sprites[39]=null;
            sprites[0]=null;
        }else if(next!=12&&next!=13){
            if(next==15){
                clearInput();
                stopPlayer();
                stopPlayer();
                playMusic(0,10,1,true);
            }else if((next==8||next==21)&&(screen==9||screen==14||screen==52||screen==54)){
                showStageBanner();
            }
        }else{
            clearInput();
            stopPlayer();
            stopPlayer();
            playMusic(0,11,1,true);
        }
        if(next==7)introSeen=true;
        if(next==21)inGameMenu=true;
        else if(next==8)Actor.playState=1;
        // Puts the app version in place of a five-character placeholder; the text is rewritten in
        // place, so later visits find no placeholder. For example "Ver X.X.X" with version 1.2
        // becomes "Ver  1.2".
        if(next==6)
        {
            String s1=texts[0][131];
            String s2=((MIDlet)cMidlet.instance).getAppProperty("MIDlet-Version");
            int i2;
            if((i2=s1.indexOf("X.X.X"))!=-1)
                texts[0][131]=s1.substring(0,i2)+
                " "+s2+s1.substring(i2+5);
            textScroll=262;
        }
        if(next==8&&stage==33)
        {
            String s1=texts[1][239];
            String s2=((MIDlet)cMidlet.instance).getAppProperty("MIDlet-Version");
            int i2;
            if((i2=s1.indexOf("x.x.x"))!=-1)
                texts[1][239]=s1.substring(0,i2)+
                " "+s2+s1.substring(i2+5);
        }
        if(next==5)
            optionIndex=0;
        if(next==18){
            fillRectWithColor(graphics,16777215,0,0,240,320);
        }
        // Coming from screen 18, the menu cursor starts on entry 0 only when hasSave is set, and
        // the music is left alone; from any other screen music track 0 loops.
        if(next==2){
            loadMainSprite();
            menuScroll=0;
            if(screen==18){
                if(hasSave)menuCursor=0;
                else menuCursor=1;
            }
            switch(screen){
                case 18:
                    break;
                default:
                    playMusic(0,0,-1,true);
                    break;
            }
        }
        // A track from 1 to 9 is saved in resumeMusic before playback stops, so it can resume when
        // screen 8 is shown again from 14.
        if(next==14){
            if(currentMusic>0&&currentMusic<=9)resumeMusic=currentMusic;
            stopPlayer();stopPlayer();
            menuCursor=0;
        }
        // Screen 52 picks the first text id of the stage when entered from screen 9 and the second
        // otherwise; that id plus 173 gives the entry in text table 0.
        if(next==52){
            if(screen==9)fromStageStart=true;
            else fromStageStart=false;
            int index;
            if(fromStageStart)index=cLevel.stageTextIds[stage][0];
            else index=cLevel.stageTextIds[stage][1];
            textTop=280;
            textLines=countLines(texts[0][index+173],200);
        }
        // dialogOpen is cleared first and then set only for the listed screens.
        dialogOpen=false;
        if(next==21||next==13||next==12||next==16||next==28||next==15||next==12||next==13||next==14||next==40||next==43||next==47||next==51)
        {
            dialogOpen=true;
        }
        if((next==8)&&(resumeMusic>=0)&&(screen==14))
        {
            playMusic(0,resumeMusic,1,false);
        }
        if((next==54)&&((screen==9)||(screen==52)||(screen==60)))
        {
            shopCursor=0;
        }
        if(next==60){
            textTop=265;
        }
        if(next==21){
            pauseCursor=0;
        }
        // prevScreen is updated before screen is changed, so it holds the screen being left.
        frameCount=0;
        prevScreen=screen;
        // remember where the shop menu was opened from
        if(next==14&&(prevScreen==8||prevScreen==21)&&stage!=10){
            returnScreen=prevScreen;
        }
        screen=next;
        // Input is cleared so the key press that caused this change is not seen by the new screen.
        clearInput();
    }

    /**
     * Each pass repaints unless paused, holds the frame to about 66 ms, then adds the frame's time
     * to the counters on screen 8.
     */
    public
    final
    void
    run(){
        while(screen!=11){
            frameStart=System.currentTimeMillis();
            // While paused the loop keeps running and keeps time but does not repaint.
            if(!paused){
                if(musicDelay>0){
                    while(--musicDelay==0){
                        playMusic(0,resumeMusic,1,false);
                    }
                }
                repaint();
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception exception)
                {}
            }
            // hold each frame to about 66 ms
            while((elapsed=System.currentTimeMillis()-frameStart)>0L&&elapsed<66L){
                Thread.yield();
            }
            // Time adds up only on unpaused screen 8; a 70 ms frame adds 70 to stats[2] and to
            // playTime and takes 70 off countdown unless timerFrozen.
            if(screen==8&&!isGamePaused()&&System.currentTimeMillis()>frameStart){
                stats[2]=(int)(stats[2]+(System.currentTimeMillis()-frameStart));
                playTime=(int)(playTime+(System.currentTimeMillis()-frameStart));
                if(countdown>0){
                    if(!timerFrozen){
                        countdown=(int)(countdown-(System.currentTimeMillis()-frameStart));
                    }
                    if(countdown==0){
                        countdown=-1;
                    }
                }
            }
        }
        // Reached only after screen 11 is set; any failure to open the page is ignored before the
        // app is destroyed.
        if(exitUrl!=null){
            try
            {
                ((MIDlet)cMidlet.instance).platformRequest(exitUrl);
            }
            catch(Exception exception)
            {}
        }
        cMidlet.instance.destroyApp(true);
    }

    /**
     * Only clears the pause flag and turns full screen back on; music is not restarted here.
     */
    public
    final
    void
    resume(){
        if(paused){
            paused=false;
            setFullScreenMode(true);
        }
    }

    /**
     * Saves the playing track in resumeMusic only when a player exists, then stops playback.
     */
    public
    static
    void
    pause(){
        paused=true;
        if((currentMusic>=0)&&(player!=null))resumeMusic=currentMusic;
        stopPlayer();stopPlayer();
        paused=true;
    }

    /**
     * Sets the clip to the full 240x320 screen.
     */
    private
    static
    void
    setClipRegion(
    final
    int x,final
    int y,final
    int width,final
    int height){
        graphics.setClip(0,0,240,320);
    }

    /**
     * Zeroes camera position, goal, steps and speed, then snaps through updateCamera with the
     * reset flag, which focuses the hero.
     */
    private
    static
    void
    resetCamera(){
        cameraY=cameraX=0;
        cameraGoalY=cameraGoalX=0;
        stepY=stepX=0;
        cameraFrozen=false;
        cameraSpeed=0;
        updateCamera(cameraResetFlag);
    }

    public
    static
    void
    updateCamera(
    int validFlags)
    {
        // A reset sends focus back to the hero and drops any locked target, zone actor and track
        // offset.
        if((validFlags&cameraResetFlag)!=0){
            hero.refresh();
            focusActor=hero;
            Actor.lockedTarget=null;
            zoneActor=null;
            trackOffsetY=0;
            trackOffsetX=0;
        }
        // A frozen camera keeps its position, but the clamping and shake below still apply.
        if(!cameraFrozen){
            int targetX=0;
            int targetY=0;
            boolean hasValidTarget=false;
            // Mode 0 keeps the focus at the same offset that cameraData has from the zone's
            // origin; with zone x 100, cameraData[2] 160 and focus x 500, the goal x is 440.
            if((zoneActor!=null)&&(zoneActor.cameraData!=null)){
                switch(zoneActor.cameraMode){
                    case 0:
                        cameraGoalX=focusActor.x-(zoneActor.cameraData[2]-zoneActor.x);
                        cameraGoalY=focusActor.y-(zoneActor.cameraData[3]-zoneActor.y);
                        targetX=1;
                        targetY=1;
                        hasValidTarget=true;
                        break;
                    // In mode 2 an offset of 1 holds that axis where it is, an offset above 1
                    // tracks the focus at that offset, and 0 or less falls back to the default
                    // framing.
                    case 2:
                    {
                        int deltaX=zoneActor.cameraData[2]-zoneActor.x;
                        int deltaY=zoneActor.cameraData[3]-zoneActor.y;
                        if(deltaX==1)targetX=1;
                        else if(deltaX>1){
                            cameraGoalX=focusActor.x-deltaX;
                            targetX=1;
                        }
                        if(deltaY==1)
                            targetY=1;
                        else if(deltaY>1){
                            cameraGoalY=focusActor.y-deltaY;
                            targetY=1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // By default the actor sits 200 px from the left edge when facing left and 40 px from
            // it otherwise, which leaves more room ahead.
            if(targetX==0)cameraGoalX=focusActor.facingLeft?focusActor.x-200:focusActor.x-40;
            if(targetY==0){
                // With neither view flag set the last vertical goal is kept; the bounds check then
                // keeps the actor's box 40 px inside the top and bottom edges. For example,
                // bounds[1] 100 with goal 80 gives a new goal of 60.
                if(focusActor.viewLow)cameraGoalY=focusActor.y-240;
                else if(focusActor.viewHigh)cameraGoalY=focusActor.y-80;
                if(focusActor.bounds[1]<cameraGoalY+40)cameraGoalY=focusActor.bounds[1]-40;
                else if(focusActor.bounds[3]>cameraGoalY+320-40)cameraGoalY=focusActor.bounds[3]+40-320;
            }
            // In mode 1 the goal is held inside the zone's left and right edges and the world's
            // height.
            if((zoneActor!=null)&&(zoneActor.area!=null)&&(zoneActor.cameraMode==1)){
                short left=zoneActor.area[0],right=zoneActor.area[2];
                int bottom=worldHeight;
                if(cameraGoalX<left)cameraGoalX=left;
                else if(cameraGoalX+240>right)cameraGoalX=right-240;
                if(cameraGoalY<0)cameraGoalY=0;
                else if(cameraGoalY+320>bottom)cameraGoalY=bottom-320;
            }
            // the camera speeds up while the action stays the same
            if(lastAction!=focusActor.action){
                if(cameraSpeed<28)cameraSpeed++;
            }
            else cameraSpeed=14;
            lastAction=focusActor.action;
            if((validFlags&cameraResetFlag)!=0){
                cameraX=cameraGoalX;
                cameraY=cameraGoalY;
                stepX=0;
                stepY=0;
                maxCameraY=0;
                maxCameraX=0;
                minCameraY=0;
                minCameraX=0;
            }
            else{
                // Horizontal easing stops only when the actor is still and there is no follow
                // flag, no dialog actor and no zone target; vertical easing needs vertical speed.
                if((focusActor.speedX==0)&&((validFlags&cameraFollowFlag)==0)&&(dialogActor==null)&&(!hasValidTarget))stepX=0;
                else stepX=clampStep(cameraGoalX-cameraX,cameraSpeed);
                if(focusActor.speedY!=0)stepY=clampStep(cameraGoalY-cameraY,cameraSpeed);
                else stepY=0;
                cameraX+=stepX;
                cameraY+=stepY;
            }
        }
        // World bounds are applied first and the nonzero min/max limits after them, so the limits
        // win when they disagree.
        if(cameraX<0)cameraX=0;
        else if(cameraX>worldWidth-240)cameraX=worldWidth-240;
        if(cameraY<0)cameraY=0;
        else if(cameraY>worldHeight-320)cameraY=worldHeight-320;
        if(minCameraX>0&&cameraX<minCameraX)cameraX=minCameraX;
        else if(maxCameraX>0&&cameraX>maxCameraX-240)cameraX=maxCameraX-240;
        if(minCameraY>0&&cameraY<minCameraY)cameraY=minCameraY;
        else if(maxCameraY>0&&cameraY>maxCameraY-320)cameraY=maxCameraY-320;
        // Shake alternates sign and shrinks each frame: from 3 the offsets are -3, +2, -1.
        if(shakeTime>0){
            int shakeAmount=shakeTime;
            if((shakeTime&1)!=0)shakeAmount=-shakeAmount;
            cameraY+=shakeAmount;shakeOffset=shakeAmount;
            shakeTime--;
        }else shakeOffset=0;
        viewRect[0]=(short)cameraX;
        viewRect[1]=(short)cameraY;
        viewRect[2]=(short)(cameraX+240);
        viewRect[3]=(short)(cameraY+320);
    }

    /**
     * Returns half the remaining distance, capped at plus or minus maxSpeed; delta 50 with max 14
     * gives 14, delta 3 gives 1, and delta 1 gives 0, so the camera can stop one pixel short.
     */
    private
    static
    int
    clampStep(
    int delta,
    int maxSpeed){
        int dir;
        if((dir=delta/2)>maxSpeed)dir=maxSpeed;
        else if(dir<-maxSpeed)dir=-maxSpeed;
        return
        dir;
    }

    /**
     * Makes actor the zone actor and starts the bar sliding in; zone mode 1 also blocks map tiles.
     */
    public
    static
    void
    setTrackedActor(
    Actor actor){
        zoneActor=actor;
        barPosition=-52;
        barSpeed=4;
        // Zone edges in pixels become 20 px tile columns, and two columns on each side are blocked
        // for rows top to bottom-1; area 40 to 400 blocks columns 1, 2, 20 and 21. Nothing is
        // blocked if either edge is column 0.
        if(zoneActor.cameraMode==1){
            int left=zoneActor.area[0]/20,
            top=zoneActor.area[1]/20,
            right=zoneActor.area[2]/20,
            bottom=zoneActor.area[3]/20;
            // wall the zone in on both sides
            if((left!=0)&&(right!=0)){
                for(int row=top;row<bottom;row++){
                    blockTile(left,row,20);blockTile(left-1,row,20);
                    blockTile(right,row,20);blockTile(right+1,row,20);
                }
            }
        }
    }

    /**
     * zoneActor must be set; in mode 1 the tiles blocked by setTrackedActor are put back.
     */
    public
    static
    void
    stopTrackedActor()
    {
        if(zoneActor.cameraMode==1)restoreTiles();
        barPosition=-1;barSpeed=-4;zoneActor=null;
    }

    /**
     * Sets one map cell to tile 20 after saving its old value and index, unless the index is past
     * the end of tiles.
     */
    private
    static
    void
    blockTile(
    int x,int y,int tileValue){
        int index;
        // the old tile and its index are saved so restoreTiles can undo this
        if((index=x+y*mapWidth)<tiles.length){
            tileBackup[++tileBackupTop]=tiles[index];
            tileBackup[++tileBackupTop]=index;
            tiles[index]=(byte)20;
        }
    }

    /**
     * Pops pairs in reverse order, so a tile blocked twice ends up with its value from before the
     * first block.
     */
    private
    static
    void
    restoreTiles(){
        while(tileBackupTop>0){
            int i=tileBackup[tileBackupTop--];
            tiles[i]=(byte)tileBackup[tileBackupTop--];
        }
    }

    /**
     * Starts a shake only when none is running: the size gives its length in frames and the sign
     * sets shakeUp.
     */
    static
    void
    shake(int i)
    {
        if(shakeTime==0)
        {
            if(i>0){
                shakeTime=i;
                shakeUp=true;
                return;
            }
            shakeTime=-i;
            shakeUp=false;
        }
    }

    private
    static
    void
    drawDefaultSoftKeys(){
        drawSoftKeys(37,38);
    }

    /**
     * Passing -1 skips that side; on gameplay screens fixed frames 2 and 3 of softKeySprite
     * replace the frames asked for.
     */
    private
    static
    void
    drawSoftKeys(int left,int right){
        if(left!=-1){
            if(screen!=8&&screen!=21&&screen!=12&&screen!=13){
                uiSprite.drawFrame(graphics,left,0,0,0,0,0);
            }else{
                softKeySprite.drawFrame(graphics,2,0,0,0,0,0);
            }
        }
        if(right!=-1){
            if(screen==8||screen==21||screen==12||screen==13||screen==19){
                softKeySprite.drawFrame(graphics,3,0,0,0,0,0);
                return;
            }
            uiSprite.drawFrame(graphics,right,0,0,0,0,0);
        }
    }

    /**
     * Fills the middle band from y 80 to 240 and draws two one-pixel lines of different colours
     * just above and below it.
     */
    private
    static
    void
    drawDialogBand(){
        fillRectWithColor(graphics,-865048504,0,80,240,160);
        graphics.setColor(11577456);
        graphics.drawLine(0,78,240,78);
        graphics.drawLine(0,241,240,241);
        graphics.setColor(13684896);
        graphics.drawLine(0,79,240,79);
        graphics.drawLine(0,240,240,240);
    }

    private
    static
    void
    loadMainSprite(){
        try
        {
            openResource("/2");
            (menuSprite=loadSprite(34)).loadFrames(0,0,-1,-1);
            menuSprite.finishLoading();
            closeResource();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Slots 29 and 31 are loaded only to supply frames to statusSprite and effectOverlaySprite,
     * then released; any error is printed and loading stops.
     */
    private
    static
    void
    loadGameSprites(){
        try
        {
            openResource("/2");
            statusSprite=loadSprite(28);
            sprites[29]=loadSprite(29);
            statusSprite.loadFramesFrom(0,0,-1,sprites[29]);
            sprites[29]=null;
            effectSprite=loadSprite(30);
            effectOverlaySprite=loadSprite(30);
            sprites[31]=loadSprite(31);
            effectOverlaySprite.loadFramesFrom(0,0,-1,sprites[31]);
            sprites[31]=null;
            (hudSprite=loadSprite(8)).loadFrames(0,0,-1,-1);
            hudSprite.finishLoading();
            closeResource();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads only the sprites still missing, so repeated calls read nothing more.
     */
    private
    static
    void
    loadUiSprites(){
        try
        {
            openResource("/1");
            if(uiSprite==null){
                uiSprite=loadSprite(0);
            }
            if(iconSprite==null){
                iconSprite=loadSprite(2);
            }
            closeResource();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Either key goes to screen 7, which setScreen marks as the intro having been seen.
     */
    private
    static
    void
    drawSkipIntro(){
        uiSprite.drawFrame(graphics,7,0,0,0,0,0);
        drawString(graphics,"\u6309\u53f3\u8f6f\u4ef6\u53ef\u8df3\u8fc7\u5f00\u573a\u52a8\u753b",120,160,3);
        drawSoftKeys(37,38);
        if(isJustPressed(327712)||isJustPressed(131072)){
            setScreen(7);
        }
    }

    private
    static
    void
    drawGameOver(){
        clearScreen();
        // The fill is drawn every frame for the first 10 frames and after that only on every tenth
        // frame.
        if(frameCount<10){
            fillRectWithColor(graphics,805306368,0,0,240,320);
        }else{
            if(frameCount%10==0){
                fillRectWithColor(graphics,805306368,0,0,240,320);
            }
            int x=random(60,180);
            int y=random(64,192);
            if(!particlesOff&&particleCount<=0){
                for(int n=0;n<=0;n++){
                    if(((Actor)null).animation<0){
                        int anim=random(7,11);
                        ((Actor)null).x=x;
                        ((Actor)null).y=y;
                        ((Actor)null).setAnimation(anim);
                        particleCount++;
                    }
                }
            }
        }
        drawColoredString(graphics,16711680,"\u6218\u5f79\u5931\u8d25",120,160,3);
        if(!particlesOff&&particleCount>0){
            for(int n=0;n<=0;n++){
                if(((Actor)null).animation>=0){
                    ((Actor)null).update(0,0);
                }
            }
        }
        if(frameCount%3==0&&!particlesOff&&particleCount>0){
            for(int n=0;n<=0;n++){
                if(((Actor)null).animation>=0){
                    if(((Actor)null).isFinished()){
                        ((Actor)null).animation=-1;
                        particleCount--;
                    }else{
                        ((Actor)null).nextFrame();
                    }
                }
            }
        }
        drawSoftKeys(-1,38);
        // The prompt changes colour every 5 frames, so it blinks.
        if(frameCount%10<5){
            drawColoredString(graphics,16711680,"\u6309\u4efb\u610f\u952e\u7ee7\u7eed",120,290,17);
        }else{
            drawColoredString(graphics,805306368,"\u6309\u4efb\u610f\u952e\u7ee7\u7eed",120,290,17);
        }
        // Keys are ignored for the first 10 frames so a key still held from play does not skip
        // this screen.
        if(frameCount>10&&anyKeyPressed()){
            continueGame(true);
        }
    }
}
