/*
 * Keeps short-lived visual effects in linked lists of int arrays handed out by world: trail
 * sprites in three layers, spark images, and floating text labels. Positions are fixed point with
 * 10 fractional bits, and every effect is shifted right by 10 and offset by the board viewport
 * when drawn. Spawn methods fill a slot's values, update methods advance each slot's time and free
 * it when it expires, and draw methods paint only slots whose time has reached zero. board and
 * font must be assigned before any show, update or draw call, because reset() leaves board null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EffectManager {

    /**
     * Three sprite lists; drawLayer picks one by index, and drawAll paints only index 2.
     */
    public TreeNode[] spriteLayers = new TreeNode[3];

    public TreeNode imageEffects = new TreeNode();
    // [値] : 0=posX
    //        1=posY
    //        2=time
    //        3=frame
    //        4=imageSlot

    public TreeNode labelEffects = new TreeNode();
    // [値] : 0=posX
    //        1=posY
    //        2=time
    //        3=color
    //        5=points
    //        6=interval
    //        7=strSlot

    public GameData world;
    public GameBoard board;
    /**
     * Static, so the sizes taken in the most recently built instance apply to all instances;
     * drawLayer uses the halves to centre a trail image on its position.
     */
    private static int cellWidth, cellHeight, halfCellWidth, halfCellHeight;
    public static Font font;
    /**
     * Queue of lines for the next showMessages call; at most 10 entries, measured into
     * messageWidths when shown.
     */
    public String[] messages = new String[10];
    public int messageCount;
    public int[] messageWidths = new int[10];


    public EffectManager(GameData world) {
        this.world = world;
        cellWidth = this.world.imageWidths[5];
        cellHeight = this.world.imageHeights[5];
        halfCellWidth = cellWidth >> 1;
        halfCellHeight = cellHeight >> 1;
        for (int i = 0; i < spriteLayers.length; i++) {
            spriteLayers[i] = new TreeNode();
        }
        reset();
    }

    /////////////  reset / clear  /////////////
    public final void reset() {
        clearSprites();
        clearImages();
        clearLabels();
        messageCount = 0;
        board = null;
    }

    public final void clearSprites() {
        for (int l = 0; l < 3; l++) {
            // Lists are walked from first through prev; the next node is read before the entry is
            // handed back to world, so the walk does not rely on a node after it is freed.
            TreeNode n = spriteLayers[l].first;
            while (n != null) {
                int[] c = n.values;
                n = n.prev;
                world.freeSprite(c);
            }
            TreeNode.reset(spriteLayers[l]);
        }
    }

    public final void clearImages() {
        TreeNode n = imageEffects.first;
        while (n != null) {
            int[] c = n.values;
            n = n.prev;
            world.freeImage(c);
        }
        TreeNode.reset(imageEffects);
    }

    public final void clearLabels() {
        TreeNode n = labelEffects.first;
        while (n != null) {
            int[] c = n.values;
            n = n.prev;
            world.freeLabel(c);
        }
        TreeNode.reset(labelEffects);
    }

    public final void clearAll() {
        clearSprites();
        clearImages();
        clearLabels();
    }

    /////////////  spawn  /////////////
    public final void spawnSprite(int x, int y, int velX, int velY, int layer, int interval, int delay) {
        int[] cell = null;
        if ((cell = world.allocSprite()) == null) return;
        TreeNode.insertLast(spriteLayers[layer], world.spriteSlots[cell[7]], cell);
        cell[0] = x;
        cell[1] = y;
        cell[2] = velX;
        cell[3] = velY;
        // A zero interval would divide by zero in the frame calculation of moveSprites, so 100 is
        // used instead.
        if (interval == 0)
            cell[6] = 100;
        else
            cell[6] = interval;
        cell[5] = 0;
        // 負の値は開始までの待ち時間
        cell[4] = -delay;
    }

    public final void spawnSpriteAt(int x, int y, int layer, int delay) {
        spawnSprite(x, y, 0, 0, layer, 0, delay);
    }

    /**
     * Stores -time in cell[2], so time acts as a start delay; the image then lives 100 more units
     * in moveImages.
     */
    public final void spawnImage(int x, int y, int time) {
        int[] cell = null;
        if ((cell = world.allocImage()) == null) return;
        TreeNode.insertLast(imageEffects, world.imageSlots[cell[4]], cell);
        cell[0] = x;
        cell[1] = y;
        cell[2] = -time;
    }

    public final void addMessage(String str) {
        // Lines past the tenth are silently dropped.
        if (messageCount < 10) {
            messages[messageCount] = str;
            messageCount++;
        }
    }

    /**
     * Turns the queued lines into one centred block of labels and empties the queue, even if some
     * labels cannot be allocated.
     */
    public final void showMessages(int x, int y, int color, int time, int points, int interval) {
        if (messageCount == 0) {
            return;
        }
        int maxWidth = 0, maxHeight = 0;
        int h = font.getHeight();
        for (int i = 0; i < messageCount; i++) {
            messageWidths[i] = font.stringWidth(this.messages[i]);
            if (messageWidths[i] > maxWidth) {
                maxWidth = messageWidths[i];
            }
            maxHeight += h;
        }
        // Clamps the block's centre so it stays inside the viewport width; with maxWidth 60 the
        // half is 30<<10, so x = 10<<10 is raised to 30<<10.
        if (x - ((maxWidth >> 1) << 10) < 0) {
            x = (maxWidth >> 1) << 10;
        } else if (x + ((maxWidth >> 1) << 10) > board.viewport[1][0] << 10) {
            x = (board.viewport[1][0] << 10) - ((maxWidth >> 1) << 10);
        }
        // 1048576 is 1024<<10, the per-unit upward step used in moveLabels, so rise is the total
        // climb over interval; the top clamp keeps room for that climb.
        int rise = interval * (1048576 / board.scale);
        if (y - ((maxHeight >> 1) << 10) - rise < 0) {
            y = ((maxHeight >> 1) << 10) + rise;
        } else if (y + ((maxHeight >> 1) << 10) > (board.viewport[1][1] << 10)) {
            y = (board.viewport[1][1] << 10) - ((maxHeight >> 1) << 10);
        }
        x -= (maxWidth >> 1) << 10;
        y -= (maxHeight >> 1) << 10;
        for (int i = 0; i < messageCount; i++) {
            int[] cell = null;
            if ((cell = world.allocLabel()) == null) continue;
            TreeNode.insertLast(labelEffects, world.labelSlots[cell[7]], cell);
            // Centres each line within the widest one; h<<10 below steps one font height per line.
            cell[0] = x + ((((maxWidth - messageWidths[i]) >> 1)) << 10);
            cell[1] = y;
            cell[2] = -time;
            cell[3] = color;
            world.labelTexts[cell[7]] = messages[i];
            cell[5] = points;
            cell[6] = interval;
            y += h << 10;
        }
        messageCount = 0;
    }


    /////////////  UPDATE  /////////////
    public final void moveSprites(int timeDelta) {
        TreeNode n;
        for (int l = 0; l < 3; l++) {
            n = spriteLayers[l].first;
            while (n != null) {
                int[] cv = n.values;
                n = n.prev;
                cv[4] += timeDelta;
                if (cv[4] >= 0) {
                    if (cv[4] >= cv[6]) {
                        world.freeSprite(cv);
                        continue;
                    } else {
                        cv[0] += (((cv[2] * timeDelta) << 10) / board.scale);
                        cv[1] += (((cv[3] * timeDelta) << 10) / board.scale);
                        // Frame index runs 0 to 5 over the lifetime: with cv[6]=100 and age 50,
                        // 50*6/100 = 3.
                        cv[5] = cv[4] * 6 / cv[6];
                    }
                }
            }
        }
    }

    public final void moveImages(int timeDelta) {
        TreeNode n = imageEffects.first;
        while (n != null) {
            int[] c = n.values;
            n = n.prev;
            c[2] += timeDelta;
            if (c[2] < 0) {
                continue;
            } else if (c[2] >= 100) {
                world.freeImage(c);
                continue;
            }
            // Frame index 0 to 4 over 100 units: age 60 gives 60*5/100 = 3.
            c[3] = c[2] * 5 / 100;
        }
    }

    public final void moveLabels(int timeDelta) {
        TreeNode n = labelEffects.first;
        while (n != null) {
            int[] c = n.values;
            n = n.prev;
            c[2] += timeDelta;
            // Points are added once, on the first update after the start delay, then zeroed so
            // they are not counted again.
            if (c[2] > 0 && c[5] > 0) {
                this.board.addScore(c[5], true);
                c[5] = 0;
            }
            if (c[2] < 0) {
                continue;
            } else if (c[2] > c[6]) {
                world.freeLabel(c);
                continue;
            }
            // Labels rise 1024<<10 scaled by board.scale per time unit, and are freed once the age
            // passes cv[6].
            c[1] -= ((1024 * timeDelta) << 10) / board.scale;
        }
    }

    public final void updateAll(int timeDelta) {
        moveSprites(timeDelta);
        moveImages(timeDelta);
        moveLabels(timeDelta);
    }

    /////////////  DRAW  /////////////
    public final void drawLayer(int layerIndex, Graphics g) {
        TreeNode n;
        n = spriteLayers[layerIndex].first;
        while (n != null) {
            int[] c = n.values;
            n = n.prev;
            if (c[4] < 0) {
                continue;
            }
            int yPos;
            // Sprites whose top edge would be at -5 or above the viewport origin are skipped.
            if ((yPos = (c[1] >> 10) - halfCellHeight + board.viewport[0][1]) > -5) {
                g.drawImage(world.trailImages[c[5]], (c[0] >> 10) - halfCellWidth + board.viewport[0][0], yPos, 20);
            }
        }
    }

    public final void drawImages(Graphics g) {
        int w = world.imageWidths[4];
        int h = world.imageHeights[4];
        TreeNode n = imageEffects.first;
        while (n != null) {
            int[] c = n.values;
            n = n.prev;
            if (c[2] < 0) continue;
            g.drawImage(world.sparkImages[c[3]],
                    (c[0] >> 10) - (w >> 1) + board.viewport[0][0],
                    (c[1] >> 10) - (h >> 1) + board.viewport[0][1], 20);
        }
    }

    public final void drawLabels(Graphics g) {
        TreeNode n = labelEffects.first;
        while (n != null) {
            int[] c = n.values;
            n = n.prev;
            if (c[2] < 0) continue;
            // Saves the caller's clip, restricts drawing to the viewport rectangle for this label,
            // and restores the clip afterwards.
            int r = g.getClipX();
            int t = g.getClipY();
            int w = g.getClipWidth();
            int h = g.getClipHeight();
            g.setClip(board.viewport[0][0], board.viewport[0][1], board.viewport[1][0], board.viewport[1][1]);
            g.setFont(font);
            g.setColor(c[3]);
            g.drawString(world.labelTexts[c[7]], (c[0] >> 10) + board.viewport[0][0], (c[1] >> 10) + board.viewport[0][1], 20);
            g.setClip(r, t, w, h);
        }
    }

    public final void drawLayerAt(Graphics g, int layerIndex) {
        drawLayer(layerIndex, g);
    }

    /**
     * Layers 0 and 1 are not drawn here; callers use drawLayer or drawLayerAt for them.
     */
    public final void drawAll(Graphics g) {
        drawLayer(2, g);
        drawImages(g);
        drawLabels(g);
    }
}
