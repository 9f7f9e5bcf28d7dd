/*
 * Renders and drives the game screen each frame from shared static state. drawTitle paints the
 * selection box, with a pulsing frame, its entries and a flickering cursor. updateAll steps
 * physics for the player and for active actors. paint2 draws the background and foreground tile
 * layers, a fade, the depth-sorted actors with their floating texts, the HUD, the letterbox bars
 * and the scripted-scene overlays. paint2 saves graphics into backGraphics first and restores
 * graphics and Actor.graphics from it before the HUD, so later drawing goes to the same target.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared between the static methods, so one instance of this canvas is
 * assumed to exist at a time.
 */
final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable {
   private static Sprite mainImages;
   public static Sprite[] sprites;
   private static Graphics graphics;
   private static Graphics backGraphics;
   private static int state;
   public static int frameCounter;
   private static long frameStartTime;
   private static int idleTimer;
   public static int cameraX;
   public static int cameraY;
   public static int boundTop;
   public static int boundBottom;
   public static Actor cameraTarget;
   private static int scrollOffset;
   public static Actor allyActor;
   private static int highlightOffset = 0;
   private static int highlightStep = 0;
   public static int activePlayer;
   public static int[] bestScores = new int[2];
   public static int[] health = new int[2];
   public static int[] healthMax = new int[2];
   public static int[] health2 = new int[2];
   public static int[] buffTimer = new int[2];
   public static int[] cooldowns2 = new int[2];
   public static int[] agility = new int[2];
   public static int energy = 300;
   public static int[] combo = new int[2];
   public static int bonusValue;
   public static int bonusTimer;
   public static boolean paused;
   private static int idleTimer2;
   public static boolean falling;
   public static int phase = -1;
   public static int[] frameTimes;
   private static int boxX;
   private static int boxY;
   private static int boundsWidth;
   private static int boundsHeight;
   public static int cursorIndex2;
   private static int pulseValue;
   public static int stage;
   public static boolean ended;
   public static boolean bossMode;
   private static int fadeMode;
   private static int fadeValue;
   private static int fadeTarget;
   private static int fadeCount;
   private static int panelX;
   private static int currentShade;
   private static Actor effectActor;
   public static int pickupCount;
   public static long startTime;
   public static int killCount;
   public static boolean killSkip;
   private static int maxKillCount;
   public static int killFlashTimer;
   public static Actor activeTarget;
   public static int targetCount;
   private static String message2;
   private static int messageDuration;
   private static int messageWidth;
   public static Actor bossActor;
   public static int[] itemIds;
   public static int itemCount;
   public static int[] itemPrices;
   public static int[] itemLevels;
   private static Image background;
   public static int leftLimit;
   public static int rightLimit;
   public static Actor player;
   public static Actor[] actors;
   public static int actorCount;
   /**
    * Actors to draw this frame, kept sorted by ascending y by insertByDepth; only the first
    * sortedCount slots are valid, and the count is reset at the start of each paint2.
    */
   private static Actor[] layers;
   private static int sortedCount;
   private static Actor[] activeScripts;
   private static int activeScriptCount;
   public static int cellSize;
   private static int mapHeight;
   /**
    * Foreground tile index per cell with a row stride of cellSize; 255 marks an empty cell.
    * mapAttrs packs two transform bits per cell, four cells per byte.
    */
   private static byte[] collisionMap;
   private static byte[] mapAttrs;
   /**
    * Background tile index per cell with a row stride of mapCols, 255 meaning empty; tileAttrMap
    * packs transform bits the same way as mapAttrs.
    */
   private static byte[] tileIndexMap;
   private static byte[] tileAttrMap;
   private static int mapCols;
   private static int mapRows;
   private static String[][] strings;
   private static int fadeFrames;
   private static boolean inDialog;
   private static boolean clearPending;
   public static int cameraDelay;
   private static int fontHeight;
   private static boolean needsRedraw;

   /**
    * Sprite 12 is loaded from resource "/2" on the first call only and cached, so later calls
    * reuse it; a load exception is printed and drawing continues.
    */
   private static void drawTitle() {
      try {
         if(sprites[12] == null) {
            openResource("/2");
            sprites[12] = loadSprite(12);
            sprites[12].cacheFrames(0, 0, -1, -1);
            closeResource();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      fillRectWithColor(graphics, -1879048192, 0, 0, 240, 320);
      graphics.setColor(13421772);
      // pulseValue steps by 5 per call and wraps from above 200 back to 50, so it cycles 50, 55,
      // ..., 200, 50.
      pulseValue += 5;
      if(pulseValue > 200) {
         pulseValue = 50;
      }

      // pulsing frame around the box: fades in, then out
      if(pulseValue < 125) {
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX - 4, boxY - 4, boundsWidth + 8, 4);
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX - 4, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX + boundsWidth, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, pulseValue << 24 | 13421772, boxX - 4, boxY + boundsHeight, boundsWidth + 8, 4);
      } else {
         fillRectWithColor(graphics, 200 - pulseValue << 24 | 13421772, boxX - 4, boxY - 4, boundsWidth + 8, 4);
         fillRectWithColor(graphics, 200 - pulseValue << 24 | 13421772, boxX - 4, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, 200 - pulseValue << 24 | 13421772, boxX + boundsWidth, boxY, 4, boundsHeight);
         fillRectWithColor(graphics, 200 - pulseValue << 24 | 13421772, boxX - 4, boxY + boundsHeight, boundsWidth + 8, 4);
      }

      // Index 0 is skipped here and drawn last, over the entries and the cursor fill; only entries
      // whose frameTimes value is 1 are shown.
      for(int i = 1; i < frameTimes.length; ++i) {
         if(frameTimes[i] == 1) {
            sprites[12].drawFrame(graphics, stage, i, boxX, boxY, 0, 0, 0);
            if(i == cursorIndex2) {
               short[] bounds = new short[4];
               sprites[12].getFrameBounds(bounds, stage, i, 0, 0, 0, 0);
               // frameCounter % 4 > 1 switches the cursor colour every two frames, making it
               // flicker.
               if(frameCounter % 4 > 1) {
                  graphics.setColor(11338508);
               } else {
                  graphics.setColor(15401740);
               }

               // Bounds are read as unsigned bytes (x0, y0, x1, y1) relative to the box, so the
               // fill spans x1 - x0 by y1 - y0 at the box offset.
               graphics.fillRect((bounds[0] & 255) + boxX, (bounds[1] & 255) + boxY, (bounds[2] & 255) - (bounds[0] & 255), (bounds[3] & 255) - (bounds[1] & 255));
            }
         }
      }

      sprites[12].drawFrame(graphics, stage, 0, boxX, boxY, 0, 0, 0);
      // A box taller than it is wide gets frame 13 at its right edge, halfway down. Otherwise
      // frame 12 is centred at x 120 under the box, and the caption below sits 70 instead of 40
      // pixels lower.
      if(boundsHeight > boundsWidth) {
         sprites[12].drawFrame(graphics, 13, 0, boxX + boundsWidth, boxY + (boundsHeight >> 1), 0, 0, 0);
      } else {
         sprites[12].drawFrame(graphics, 12, 0, 120, boxY + boundsHeight, 0, 0, 0);
      }

      drawColoredText(graphics, 16777215, strings[0][stage + 197], 120, boxY + boundsHeight + (boundsHeight > boundsWidth?40:70), 17, 200, 100);
      drawButtons(-1, 38);
      // On that input the screen switches to 8; cheat input is checked every call regardless.
      if(isJustPressed(131072)) {
         setScreen(8);
      }

      checkCheats();
   }

   /**
    * Insertion step of a sort by y: the scan stops at the first entry whose y is not less than the
    * new actor's, so it goes before equal ones. For ys [10, 30, 50], inserting 30 gives [10,
    * 30(new), 30, 50]. The array needs room for sortedCount + 1 entries.
    */
   private static void insertByDepth(Actor actor) {
      int i = 0;

      while(i < sortedCount && layers[i].y < actor.y) {
         ++i;
      }

      for(int k = sortedCount; k > i; --k) {
         layers[k] = layers[k - 1];
      }

      layers[i] = actor;
      ++sortedCount;
   }

   private static void updateAll() {
      // The player and whatever it carries are always updated, whatever their flags or distance.
      player.updatePhysics();
      if(player.carried != null) {
         player.carried.updatePhysics();
      }

      // Cleared after the player's update and before the other actors' updates in this pass.
      Actor.fired = false;

      for(int i = 0; i < actorCount; ++i) {
         // Flag 256 always excludes an actor. Otherwise it updates when distance < 2 with flag 32
         // clear, or whenever flag 16 is set.
         if(actors[i] != null && (actors[i].flags & 256) == 0 && (actors[i].distance < 2 && (actors[i].flags & 32) == 0 || (actors[i].flags & 16) != 0)) {
            actors[i].updatePhysics();
            // The slot is checked again because it may be cleared during the update.
            if(actors[i] != null && actors[i].carried != null) {
               actors[i].carried.updatePhysics();
            }
         }
      }

   }

   private static void paint2() {
      backGraphics = graphics;

      if(ended) {
         // In player state 8 before frame 14 the screen stays solid; otherwise it alternates
         // colour every two frames.
         if(player.state == 8 && player.frame < 14) {
            graphics.setColor(0);
         } else if(frameCounter % 4 > 1) {
            graphics.setColor(0);
         } else {
            graphics.setColor(16711680);
         }

         graphics.fillRect(0, 0, 240, 320);
      } else if(bossMode) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         // background layer, scrolled slower than the camera
         int firstCol = (cameraX - leftLimit) * (mapCols - 13) / ((rightLimit - leftLimit) / 20 - 13);
         int firstRow = cameraY * (mapRows - 18) / (mapHeight - 18);
         if(scrollOffset != 0) {
            firstRow = firstRow - scrollOffset;
         }

         // Integer division truncates toward zero, so a negative offset is shifted down 20 before
         // dividing. For firstRow -5, startRow becomes -25 / 20 = -1, and after adding 20 back,
         // startY is -20 - (-5) = -15, placing row -1 correctly.
         if(firstRow < 0) {
            firstRow -= 20;
         }

         int startCol = firstCol / 20;
         int startRow = firstRow / 20;
         int endCol = (firstCol + 240 - 1) / 20;
         int endRow = (firstRow + 320 - 1) / 20;
         if(firstRow < 0) {
            firstRow += 20;
         }

         int startX = startCol * 20 - firstCol;

         for(int i = startCol; i <= endCol; ++i) {
            int startY = startRow * 20 - firstRow;

            for(int k = startRow; k <= endRow; ++k) {
               Graphics canvas = graphics;
               int mapIdx = i + k * mapCols;
               int dyy = startY;
               int dxx = startX;
               Graphics target = canvas;
               // Cells outside the array or holding 255 are left unpainted.
               if(tileIndexMap != null && mapIdx >= 0 && mapIdx < tileIndexMap.length && (tileIndexMap[mapIdx] & 255) != 255) {
                  int flip = 0;
                  int tileIdx = tileIndexMap[mapIdx] & 255;
                  int dataIdx = tileAttrMap[mapIdx >> 2] & 255;
                  int attrVal;
                  // two flip bits per tile, four tiles per byte
                  if((attrVal = dataIdx >> (3 - (mapIdx & 3) << 1) & 3) != 0) {
                     // Converted to MIDP Sprite transforms: bit 1 gives TRANS_MIRROR (2) and bit 2
                     // gives TRANS_MIRROR_ROT180 (1), so both bits give TRANS_ROT180 (3).
                     if((attrVal & 1) != 0) {
                        flip += 2;
                     }

                     if((attrVal & 2) != 0) {
                        flip |= 1;
                     }
                  }

                  // Tiles are laid out left to right in 20-pixel rows of the image. With an image
                  // width of 100, tile 7 is read from x 40, y 20.
                  int srcX = tileIdx * 20 % background.getWidth();
                  int srcY = tileIdx * 20 / background.getWidth() * 20;
                  // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                  target.drawRegion(background, srcX, srcY, 20, 20, flip, dxx, dyy, 20);
               }

               startY += 20;
            }

            startX += 20;
         }

         // foreground tile layer
         int tx = cameraX;
         int ty = cameraY;
         firstCol = tx;
         // The foreground is drawn one to one with the camera; a negative camera y is clamped to
         // 0, and rows from mapHeight on are skipped.
         if(ty < 0) {
            ty = 0;
         }

         startCol = firstCol / 20;
         startRow = ty / 20;
         endCol = (firstCol + 240 - 1) / 20;
         endRow = (ty + 320 - 1) / 20;
         setClipRegion(0, 0, 240, 320);
         startX = startCol * 20 - firstCol;

         for(int i = startCol; i <= endCol; ++i) {
            int startY = startRow * 20 - ty;

            for(int k = startRow; k <= endRow; ++k) {
               if(k < mapHeight && k >= 0) {
                  Graphics canvas = graphics;
                  // The foreground row stride is cellSize, not the background's mapCols.
                  int mapIdx = i + k * cellSize;
                  int py = startY;
                  int px = startX;
                  Graphics target = canvas;
                  if(mapIdx >= 0 && mapIdx < collisionMap.length && (collisionMap[mapIdx] & 255) != 255) {
                     int flip = 0;
                     int tileId = collisionMap[mapIdx] & 255;
                     int dataIdx = mapAttrs[mapIdx >> 2] & 255;
                     int attrVal = dataIdx >> (3 - (mapIdx & 3) << 1) & 3;
                     // Without per-tile images, drawTile gets bit 1 as 1 and bit 2 as 2. The
                     // drawRegion path instead translates the bits into MIDP transforms, as on the
                     // background layer.
                     if(mainImages.tileImages == null) {
                        if(attrVal != 0) {
                           if((attrVal & 1) != 0) {
                              ++flip;
                           }

                           if((attrVal & 2) != 0) {
                              flip |= 2;
                           }
                        }

                        mainImages.drawTile(target, tileId, px, py, flip);
                     } else {
                        if(attrVal != 0) {
                           if((attrVal & 1) != 0) {
                              flip += 2;
                           }

                           if((attrVal & 2) != 0) {
                              flip |= 1;
                           }
                        }

                        target.drawRegion(mainImages.tileImages[mainImages.tileSet][tileId], 0, 0, 20, 20, flip, px, py, 20);
                     }
                  }

                  startY += 20;
               }
            }

            startX += 20;
         }
      }

      // Only runs in state 65 before the first completed fade; fadeMode is forced to 2 here.
      if(state == 65 && fadeCount == 0) {
         fadeMode = 2;
         if(fadeMode != 0) {
            int alpha;
            switch(fadeMode) {
            case 1:
            case 5:
               if((alpha = fadeValue) <= 0) {
                  alpha = 0;
                  fadeMode = 0;
               }

               fadeValue = alpha;
               int color = alpha << 24;
               if(fadeMode == 1) {
                  color |= 16777215;
               }

               fillRectWithColor(graphics, color, 0, 0, 240, 320);
               break;
            case 2:
               // Once fadeValue passes 255 it is clamped and the fade ends. fadeCount is
               // incremented so this block does not run again, and the player drops what it
               // carries.
               if((alpha = fadeValue) > 255) {
                  alpha = 255;
                  fadeTarget = 0;
                  fadeMode = 0;
                  if(state == 65) {
                     ++fadeCount;
                     player.carried = null;
                  }
               }

               fadeValue = alpha;
               fillRectWithColor(graphics, alpha << 24 | 0, 0, 0, 240, 320);
            }
         }
      }

      setClipRegion(0, 0, 240, 320);
      sortedCount = 0;

      Actor lc;
      int i;
      // An actor is drawn if it is near the player or has flag 16 or 256 set, and its type is
      // neither 2 nor 146.
      for(i = 0; i < actorCount; ++i) {
         if(actors[i] != null && ((lc = actors[i]).isNearPlayer() || (lc.flags & 16) != 0 || (lc.flags & 256) != 0) && lc.type != 2 && lc.type != 146) {
            insertByDepth(lc);
         }
      }

      if(anyScriptActive()) {
         for(i = 0; i < activeScriptCount; ++i) {
            // Script actors are added only while a script runs, and flag 128 keeps them out, as it
            // does the player.
            if(activeScripts[i] != null && (lc = activeScripts[i]).isNearPlayer() && (lc.flags & 128) == 0) {
               insertByDepth(lc);
            }
         }
      }

      if((player.flags & 128) == 0) {
         insertByDepth(player);
      }

      // Layers are drawn in ascending y so lower actors overlap higher ones. A child is drawn
      // before its parent, and a carried actor after it.
      for(i = 0; i < sortedCount; ++i) {
         if((lc = layers[i]).child != null) {
            lc.child.update();
         }

         lc.update();
         if(lc.carried != null && lc.carried.isNearPlayer() && (lc.carried.flags & 128) == 0) {
            lc.carried.update();
         }

         Actor lc1 = lc;
         if(isCollidable(lc)) {
            // The damage number starts 30 pixels above hitX and rises as hitTimer falls by 5 per
            // frame.
            if(lc1.hitTimer > 0) {
               lc1.hitTimer -= 5;
               drawNumber(graphics, (int) lc1.damage * 10, lc1.x - cameraX, lc1.hitX - 30 + lc1.hitTimer - cameraY, 20, 4);
            }
         } else if(lc1.type != 100 && lc1.type == 0) {
            // rising pickup texts above the actor
            String s = null;
            int color = 0;

            for(int i2 = 0; i2 < itemCount; ++i2) {
               if(itemLevels[i2] == 0) {
                  s = strings[0][69] + " " + itemIds[i2];
                  color = 16776960;
               } else if(itemLevels[i2] == 1) {
                  s = strings[0][70] + " " + itemIds[i2];
                  color = 16722944;
               } else if(itemLevels[i2] == 2) {
                  s = strings[0][66];
                  color = 16719570;
               } else if(itemLevels[i2] == 3) {
                  s = "POWER UP";
                  color = 16719570;
               } else if(itemLevels[i2] == 4) {
                  s = strings[0][67];
                  color = 16719570;
               } else if(itemLevels[i2] == 5) {
                  s = strings[0][71] + " " + itemIds[i2];
                  color = 16719570;
               }

               Graphics canvas = graphics;
               int sx = lc1.x - cameraX;
               int sy = lc1.y - cameraY - itemPrices[i2];
               int lineH = 17;
               int sy2 = sy;
               int sx2 = sx;
               String s1 = s;
               int zero = 0;
               int color2 = color;
               Graphics target = canvas;
               // Four black copies offset around the position form an outline, and the coloured
               // copy is drawn last, one pixel lower.
               drawTextColor(canvas, 0, s1, sx2 - 1, sy2, 17);
               drawTextColor(target, 0, s1, sx2, sy2 - 1, 17);
               drawTextColor(target, 0, s1, sx2, sy2, 17);
               drawTextColor(target, 0, s1, sx2 + 1, sy2, 17);
               drawTextColor(target, color2, s1, sx2, sy2 + 1, 17);
               // Each entry rises 4 pixels per frame. The loop stops at the first entry still
               // below 95, so the next entry appears only once the one before has risen about 96
               // pixels (24 frames from 0).
               itemPrices[i2] += 4;
               if(itemPrices[i2] < 95) {
                  break;
               }
            }

            // At 120 the oldest entry is dropped and the ids and offsets shift down one slot.
            if(itemPrices[0] >= 120) {
               itemPrices[0] = 0;
               itemIds[0] = 0;

               for(int i2 = 0; i2 < itemCount - 1; ++i2) {
                  itemIds[i2] = itemIds[i2 + 1];
                  itemPrices[i2] = itemPrices[i2 + 1];
               }

               --itemCount;
            }
         }
      }

      if(clearPending) {
         Actor.graphics = graphics = backGraphics;
         needsRedraw = false;
      }

      Actor.graphics = graphics = backGraphics;
      // The HUD is hidden while a script runs or in states 21 and 65; stage 10 also skips the
      // panels but still gets the flashing border.
      if(!anyScriptActive() && state != 21 && state != 65) {
         if(stage != 10) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            // The top panel shows while an ally exists, while it is sliding, or in stages 9 and
            // 11, which pin it at offset 0.
            if(allyActor != null || highlightOffset < 0 && highlightOffset > -62 || stage == 9 || stage == 11) {
               // highlightOffset moves by highlightStep per frame only while strictly between -62
               // and 0.
               if(highlightOffset < 0 && highlightOffset > -62) {
                  highlightOffset += highlightStep;
               }

               if(stage == 9 || stage == 11) {
                  highlightOffset = 0;
               }

               sprites[7].drawModule(graphics, 41, 0, highlightOffset, 0, 0, 0);
               if(activePlayer == 0) {
                  sprites[7].drawModule(graphics, 24, 0, 4 + highlightOffset, 0, 0, 0);
               } else {
                  sprites[7].drawModule(graphics, 0, 0, 4 + highlightOffset, 0, 0, 0);
               }

               // The score is padded to two digits, so 7 shows as "07".
               drawText(bestScores[activePlayer] > 9?bestScores[activePlayer] + "":"0" + bestScores[activePlayer], 43, 49 + highlightOffset, 20, 5);
               // Each bar is drawn by clipping its full sprite to a width proportional to the
               // value. Health 45 of 90 gives 45 * 68 / 90 = 34 pixels.
               graphics.setClip(47, 16 + highlightOffset, health[activePlayer] * 68 / healthMax[activePlayer], 8);
               sprites[7].drawModule(graphics, 1, 47, 16 + highlightOffset, 0, 0, 0);
               graphics.setClip(0, 0, 240, 320);
               graphics.setClip(51, 28 + highlightOffset, health2[activePlayer] * 68 / 300, 8);
               sprites[7].drawModule(graphics, 2, 51, 28 + highlightOffset, 0, 0, 0);
               // Every third frame the second bar is covered by a flash whose colour depends on
               // its level: full at 300, at least 200, or at least 100.
               if(frameCounter % 3 == 0) {
                  if(health2[activePlayer] == 300) {
                     graphics.setColor(16777215);
                     graphics.fillRect(51, 28 + highlightOffset, 68, 8);
                  } else if(health2[activePlayer] >= 200) {
                     graphics.setColor(16711680);
                     graphics.fillRect(51, 28 + highlightOffset, 68, 8);
                  } else if(health2[activePlayer] >= 100) {
                     graphics.setColor(16776960);
                     graphics.fillRect(51, 28 + highlightOffset, 68, 8);
                  }
               }

               graphics.setClip(0, 0, 240, 320);
               graphics.setClip(48, 40 + highlightOffset, buffTimer[activePlayer] * 65 / 250, 5);
               sprites[7].drawModule(graphics, 4, 48, 40 + highlightOffset, 0, 0, 0);
               graphics.setClip(0, 0, 240, 320);
            }

            sprites[7].drawModule(graphics, 40, 0, 289, 0, 0, 0);
            // The first icon is lit only when buffTimer is full at 250, and in stage 11 only in
            // phase 2.
            boolean lit = !(stage == 11 && phase != 2 || buffTimer[activePlayer] != 250);
            if(lit) {
               sprites[7].drawModule(graphics, 28, 66, 298, 0, 0, 0);
            } else {
               sprites[7].drawModule(graphics, 33, 66, 298, 0, 0, 0);
            }

            if(stage == 11 && phase != 4) {
               sprites[7].drawModule(graphics, 34, 96, 298, 0, 0, 0);
            } else {
               sprites[7].drawModule(graphics, 29, 96, 298, 0, 0, 0);
            }

            lit = energy >= 300;
            if(lit) {
               sprites[7].drawModule(graphics, 30, 126, 298, 0, 0, 0);
            } else {
               sprites[7].drawModule(graphics, 35, 126, 298, 0, 0, 0);
               // Below 300 the dim icon is overlaid with the lit one, clipped to energy * 21 / 300
               // rows. Energy 150 shows 10 rows.
               graphics.setClip(126, 298, 23, energy * 21 / 300);
               sprites[7].drawModule(graphics, 30, 126, 298, 0, 0, 0);
            }

            graphics.setClip(0, 0, 240, 320);
            if(stage != 11) {
               sprites[7].drawModule(graphics, 32, 156, 298, 0, 0, 0);
            } else {
               sprites[7].drawModule(graphics, 37, 156, 298, 0, 0, 0);
            }

            // The effect actor follows the player and animates for pickupCount frames.
            if(pickupCount > 0) {
               effectActor.x = player.x;
               effectActor.y = player.y;
               effectActor.draw(cameraX, cameraY);
               effectActor.advanceFrame();
               --pickupCount;
            }

            if(bossActor != null) {
               int maxHp = bossActor.maxHp;
               sprites[7].drawModule(graphics, bossActor.icon, 135, 0, 0, 0, 0);
               graphics.setClip(150, 27, 80, 7);
               sprites[7].drawModule(graphics, 8, 150, 27, 0, 0, 0);
               // Boss health is shown as hp * 80 / maxHp pixels over a fixed 80-pixel background.
               graphics.setClip(150, 27, bossActor.hp * 80 / maxHp, 7);
               sprites[7].drawModule(graphics, 9, 150, 27, 0, 0, 0);
               graphics.setClip(0, 0, 240, 320);
            }

            long elapsed;
            // The kill counter resets once frameStartTime and startTime are more than 2000 ms
            // apart; maxKillCount keeps the highest count seen.
            if((elapsed = Math.abs(frameStartTime - startTime)) > 2000L) {
               killCount = 0;
            }

            if(maxKillCount < killCount) {
               maxKillCount = killCount;
            }

            if(killCount > 0) {
               // killSkip hides the counter for exactly one frame.
               if(killSkip) {
                  killSkip = false;
               } else {
                  sprites[7].drawModule(graphics, 5, 14, 80, 0, 0, 0);
                  drawNumber(graphics, killCount, 53, 85, 0, 0);
               }
            }

            if(killFlashTimer > 0) {
               --killFlashTimer;
            }

            if(activeTarget != null && idleTimer > 0) {
               // The timer shows whole seconds, so 5999 ms shows as 5.
               int seconds = idleTimer / 1000;
               sprites[7].drawFrame(graphics, 1, 1, 175, 58, 0, 0, 0);
               drawNumber(graphics, seconds, 200, 60, 0, 6);
               // Targets in state 1 show the count against ammo beside the timer, with a frame
               // alternating every two frames; state 3 shows it fixed and lower.
               switch(activeTarget.state) {
               case 1:
                  if(activeTarget.ammo > 0) {
                     sprites[7].drawFrame(graphics, 0, frameCounter / 2 % 2, 185, 58, 0, 0, 0);
                     drawText(targetCount + "/" + activeTarget.ammo, 200, 60, 0, 1);
                  }
                  break;
               case 3:
                  if(activeTarget.ammo > 0) {
                     sprites[7].drawFrame(graphics, 0, 0, 185, 80, 0, 0, 0);
                     drawText(targetCount + "/" + activeTarget.ammo, 200, 80, 0, 1);
                  }
               }
            }

            if(message2 != null) {
               fillRectWithColor(graphics, -865048504, 0, 268, 240, fontHeight + 2);
               drawString(graphics, message2, messageDuration, 270, 20);
               // The message scrolls left 5 pixels per frame from messageDuration and is cleared
               // once it has moved its full width past the left edge. idleTimer2 stays 0 while it
               // shows.
               if((messageDuration -= 5) < -messageWidth) {
                  message2 = null;
               }

               idleTimer2 = 0;
            }

            sprites[7].drawModule(graphics, 7, 215, 326, 0, 0, 0);
            sprites[7].drawModule(graphics, 6, 1, 326, 0, 0, 0);
            if(stage == 11) {
               updateMenu();
            }
         }

         if(allyActor != null) {
            Graphics canvas = graphics;
            Graphics target = canvas;
            graphics.setColor(16711680);
            // The border shows when frameCounter % 10 is 6 to 9, four frames in ten.
            if(frameCounter % 10 > 5) {
               fillColoredRect(target, 16711680, 0, 0, 246, 3);
               fillColoredRect(target, 16711680, 0, 0, 3, 320);
               fillColoredRect(target, 16711680, 237, 0, 3, 320);
               fillColoredRect(target, 16711680, 0, 317, 246, 3);
            }
         }
      }

      // currentShade moves toward panelX by 20 per frame and snaps when within 20. A target of 50
      // from 0 goes 20, 40, 50.
      if(panelX != currentShade) {
         int delta;
         if((delta = panelX - currentShade) > -20 && delta < 20) {
            currentShade = panelX;
         } else {
            currentShade += delta > 0?20:-20;
         }
      }

      graphics.setClip(0, 0, 240, 320);
      // Equal bars of currentShade height close in from the top and bottom edges.
      if(currentShade > 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, currentShade);
         graphics.fillRect(0, 320 - currentShade, 240, currentShade);
      }

      // Stage 10 outside state 21 shows the fixed hint string and the buttons, split around the
      // message lines.
      if(stage == 10 && state != 21) {
         drawString(graphics, "按5键跳过", 120, 320 - (fontHeight >> 1) - fontHeight, 17);
      }

      drawMessageLines();

      if(stage == 10 && state != 21) {
         drawButtons(-1, 38);
      }

      i = 80;
      // cameraDelay -1 means idle. From 0 it grows by 80 per frame through 80, 160, 240 and 320,
      // then becomes -1 on the next frame.
      if(cameraDelay >= 0) {
         if(cameraDelay <= 240) {
            cameraDelay += 80;
         } else {
            cameraDelay = -1;
         }
      }

      if(stage == 10 && anyScriptActive()) {
         // During a stage 10 script the white overlay fades over five frames: the top byte is
         // fadeFrames * 255 / 5, so 5 gives 255 and 4 gives 204. Only after that does inDialog
         // advance the transition.
         if(fadeFrames > 0) {
            --fadeFrames;
            fillRectWithColor(graphics, 16777215 | fadeFrames * 255 / 5 << 24, 0, 0, 240, 320);
         } else if(inDialog) {
            updateTransition();
         }
      }

   }
}
