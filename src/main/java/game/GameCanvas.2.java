package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    char[] textChars;
    /* 等待切换状态的对象 (与 pendingTimers 配对) */
    byte[] pendingObjects;
    /* 连锁触发中的对象序号 (类型 12/13) */
    byte chainObject;
    byte playState;
    byte modeFlag;
    byte[] statusBytes;
    /* 本帧可见的普通对象数 */
    byte visibleCount;
    /* 本帧可见的前景对象数 */
    byte foregroundCount;
    byte auxState;
    byte player1Lock;
    byte player1State;
    byte player2State;
    byte player1Frame;
    byte player2Frame;
    byte extraState;
    byte[] foregroundIndices;
    byte[] visibleIndices;
    StringBuffer topText = null;
    /* 最多 3 个正在播放动画的对象 (类型 3/6) */
    byte[] animatedObjects;
    byte[] bankSlots;
    int clipHeight;
    int clipWidth;
    int clipLeft;
    int clipTop;
    Image[] sprites;
    short[][] obstacleData;
    short[][] offsetData;
    short[][] tileSizePerTile;
    short[][] collisionBox;
    short[][] bodyFrames;
    short[][] frameTopOffsets;
    byte pendingAction;
    byte menuState;
    int transitionStep;
    int selectedItem;
    int[] itemDrawPositions;
    int[] itemStartPositions;
    Image[] menuImages;
    int[] itemPositions;
    int tickCount;
    int menuOffsetY;
    byte transitionMode;
    int animTick;
    byte foregroundLock;
    byte nextMenuState;
    DirectGraphics directGraphics;
    /* 每个对象 8 字节: [0]帧 [1]x偏移 [2]类型 [3]标志 [5]y偏移 [7]状态 */
    byte[] objectData;
    short[] objectX;
    short[] objectY;
    public int levelWidth;
    public int viewX;
    public int viewY;
    public int viewWidth;
    byte jumpPhase;
    Random random;
    /* [0,1]玩家一坐标 [2,3]玩家二坐标 [4,5]小地图位置 */
    int[] playerPositions;
    byte[] animationTimers;
    byte[] pendingTimers;
    int player1SpeedX;
    int objectDrawX;
    int scratch;
    int workX;
    int objectDrawY;
    int workY;
    int workDelta;
    byte playerFlags;
    byte brakeFlag;
    byte gameOverFlag;
    byte player2Flags;
    int countdown;
    Graphics gameGraphics;
    int bgColor;
    int leftArrowSprite;
    int rightArrowSprite;
    byte loopIndex;
    int focusX;
    int focusY;
    byte lives;
    short objectCount;
    byte coins;

    /* 绘制玩家一并推进其动画帧 */
    private void drawPlayer1() {
        if (player1State == 0) {
            // Players are drawn 5 pixels above their stored y, and the frame is added to each
            // state's base tile.
            drawSprite(playerPositions[0] - viewX, playerPositions[1] - 5 - viewY, 18 + player1Frame, gameGraphics, directGraphics);
            return;
        }
        if (player1State == 1) {
            drawSprite(playerPositions[0] - viewX, playerPositions[1] - 5 - viewY, 10 + player1Frame, gameGraphics, directGraphics);
            return;
        }
        if (player1State != 2 && player1State != 3) {
            if (player1State == 5) {
                drawSprite(playerPositions[0] - viewX, playerPositions[1] - 5 - viewY, 46 + player1Frame, gameGraphics, directGraphics);
                return;
            }
            if (player1State == 6) {
                // In state 6 the sprite rises 2 pixels per frame while the focus is inside the
                // view, alternating frames 0 and 1. Once it reaches viewY a life is lost or, with
                // none left, the game ends and menu state 18 is entered.
                if (playerPositions[1] > viewY) {
                    // A non-zero countdown stops drawHud from taking the player's y, so the camera
                    // does not follow the rise.
                    countdown = 1;
                    drawSprite(playerPositions[0] - viewX, playerPositions[1] - 5 - viewY, 67 + player1Frame, gameGraphics, directGraphics);
                    if (viewX < focusX && focusX < viewX + viewWidth) {
                        playerPositions[1] -= 2;
                    }
                    if (player1Frame < 1) {
                        player1Frame++;
                        return;
                    }
                    player1Frame = 0;
                    return;
                }
                if (lives > 0) {
                    loseLife();
                    return;
                }
                gameOverFlag = 1;
                coins = 0;
                playState = 0;
                nextMenuState = 18;
                menuState = 18;
            }
        } else {
            if ((playerFlags & 1) != 0) {
                // While bit 1 of playerFlags is set, the frame climbs to at most 5 when moving
                // left and at most 7 when moving right.
                if (player1SpeedX < 0 && player1Frame < 5) {
                    player1Frame++;
                }
                if (player1SpeedX > 0 && player1Frame < 7) {
                    player1Frame++;
                }
                // Under jumpPhase 3 the frame goes to 8, then 9, then back to 3 with jumpPhase
                // cleared. The 9 check comes first so each call moves just one step.
                if (jumpPhase == 3) {
                    if (player1Frame == 9) {
                        player1Frame = 3;
                        jumpPhase = 0;
                    }
                    if (player1Frame == 8) {
                        player1Frame = 9;
                    }
                    if (jumpPhase != 0 && player1Frame < 9) {
                        player1Frame = 8;
                    }
                }
            } else if (brakeFlag == 1) {
                if (player1Frame > 0) {
                    player1Frame--;
                }
                // When braking the frame counts down, and any frame still above 4 snaps to 1.
                if (player1Frame > 4) {
                    player1Frame = 1;
                }
            }
            if (player1State == 2) {
                drawSprite(playerPositions[0] - viewX, playerPositions[1] - 5 - viewY, 36 + player1Frame, gameGraphics, directGraphics);
            }
            if (player1State == 3) {
                drawSprite(playerPositions[0] - viewX, playerPositions[1] - 5 - viewY, 26 + player1Frame, gameGraphics, directGraphics);
                return;
            }
        }
    }

    /* 按层次绘制整个游戏场景 */
    private void renderScene() {
        // The camera moves first so every layer shares one view. drawObjects must run before
        // drawForegroundObjects because it fills foregroundIndices, and drawHud sets the focus for
        // the next frame's camera.
        updateCamera(focusX, focusY);
        drawBackground();
        drawObjects();
        drawPlayer1();
        drawForegroundObjects();
        drawPlayer2();
        drawHud();
    }

    /**
     * Draws menu item index at itemPositions[2*index] and [2*index+1], sliding it during a
     * transition, and records where it was drawn.
     */
    private void drawMenuItem(int index, boolean shake, boolean selected) {
        int x = itemPositions[index << 1];
        int y = itemPositions[(index << 1) + 1];
        if (transitionMode == 0) {
            // Mode 0 moves from the start position to the target as transitionStep goes from 0 to
            // 10; start 0, target 100 and step 3 give 30.
            x = itemStartPositions[index << 1] + transitionStep * (x - itemStartPositions[index << 1]) / 10;
            y = itemStartPositions[(index << 1) + 1] + transitionStep * (y - itemStartPositions[(index << 1) + 1]) / 10;
        } else if (transitionMode == 2) {
            // Mode 2 moves from the target back toward the start over 5 steps; target 100, start 0
            // and step 2 give 60.
            x += transitionStep * (itemStartPositions[index << 1] - x) / 5;
            y += transitionStep * (itemStartPositions[(index << 1) + 1] - y) / 5;
        }
        gameGraphics.setColor(bgColor);
        // A 128-wide band is cleared behind the item and edged with white lines just above and
        // below it.
        gameGraphics.fillRect(0, y + menuOffsetY, 128, menuImages[index].getHeight());
        gameGraphics.setColor(-1);
        gameGraphics.drawLine(0, y + menuOffsetY - 1, 128, y + menuOffsetY - 1);
        gameGraphics.drawLine(0, y + menuOffsetY + menuImages[index].getHeight(), 128, y + menuOffsetY + menuImages[index].getHeight());
        if (shake) {
            // nextInt() % 2 is -1, 0 or 1, so the shake stays within one pixel.
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }
        if (index == selectedItem && selected) {
            // The arrows bob by animTick & 3, that is 0 to 3 pixels toward the item.
            drawSprite(x - spriteWidth(leftArrowSprite) + (animTick & 3), y + menuImages[index].getHeight() / 2 + menuOffsetY - 3 * (spriteHeight(leftArrowSprite) / 4), leftArrowSprite, gameGraphics, directGraphics);
            drawSprite(x + menuImages[index].getWidth() + spriteWidth(rightArrowSprite) - (animTick & 3), y + menuImages[index].getHeight() / 2 + menuOffsetY - 3 * (spriteHeight(leftArrowSprite) / 4), rightArrowSprite, gameGraphics,
                    directGraphics);
        }
        gameGraphics.drawImage(menuImages[index], x, y + menuOffsetY, 0);
        // The stored position includes the shake but not menuOffsetY.
        itemDrawPositions[index << 1] = x;
        itemDrawPositions[(index << 1) + 1] = y;
    }

    /* 绘制玩家二并推进其动画帧 */
    private void drawPlayer2() {
        if (player2State == 0) {
            drawSprite(playerPositions[2] - viewX, playerPositions[3] - 5 - viewY, 2 + player2Frame, gameGraphics, directGraphics);
            // The frame is held at 3 until the start flag 0x20 is set.
            if ((playerFlags & 0x20) == 0) {
                player2Frame = 3;
                return;
            }
            // Frames loop 0..7 and pause while statusBytes[10] is 22 or bit 0x10 of player2Flags
            // is set.
            if (statusBytes[10] != 22 && (player2Flags & 0x10) == 0) {
                if (player2Frame < 7) {
                    player2Frame++;
                    return;
                }
                player2Frame = 0;
                return;
            }
        } else if (player2State == 1) {
            // This is the same rise-then-lose-life sequence as player one's state 6.
            if (playerPositions[3] > viewY) {
                countdown = 1;
                drawSprite(playerPositions[2] - viewX, playerPositions[3] - 5 - viewY, 69 + player2Frame, gameGraphics, directGraphics);
                if (viewX < focusX && focusX < viewX + viewWidth) {
                    playerPositions[3] -= 2;
                }
                if (player2Frame < 1) {
                    player2Frame++;
                    return;
                }
                player2Frame = 0;
                return;
            }
            if (lives > 0) {
                loseLife();
                return;
            }
            gameOverFlag = 1;
            coins = 0;
            playState = 0;
            nextMenuState = 18;
            menuState = 18;
        }
    }

    /* 绘制 drawObjects 收集到的前景对象 */
    private void drawForegroundObjects() {
        loopIndex = 0;
        while (loopIndex < foregroundCount) {
            // Only flag bit 2 objects are listed here, and unlike in drawObjects, types 34 and 35
            // get no x shift.
            if ((objectData[foregroundIndices[loopIndex] * 8 + 3] & 2) != 0) {
                objectDrawX = objectX[foregroundIndices[loopIndex]];
                objectDrawY = objectY[foregroundIndices[loopIndex]];
                objectDrawY += objectData[foregroundIndices[loopIndex] * 8 + 5];
                // Type 27 uses byte 0 as an x offset and always draws tile 77, while other types
                // add byte 0 to the tile.
                if (objectData[foregroundIndices[loopIndex] * 8 + 2] == 27) {
                    objectDrawX += objectData[foregroundIndices[loopIndex] * 8 + 0];
                }
                if (objectData[foregroundIndices[loopIndex] * 8 + 2] == 27) {
                    drawSprite(objectDrawX - viewX, objectDrawY - viewY, 50 + objectData[foregroundIndices[loopIndex] * 8 + 2], gameGraphics, directGraphics);
                } else {
                    drawSprite(objectDrawX - viewX, objectDrawY - viewY, 50 + objectData[foregroundIndices[loopIndex] * 8 + 2] + objectData[foregroundIndices[loopIndex] * 8 + 0], gameGraphics, directGraphics);
                }
            }
            loopIndex++;
        }
    }

    /* 绘制视野内的普通对象，收集前景对象并检测碰撞 */
    private void drawObjects() {
        foregroundCount = 0;
        visibleCount = 0;
        loopIndex = 0;
        while (loopIndex < objectCount) {
            // This is a coarse 256-pixel test on the stored x, made before any offsets are
            // applied.
            if (objectX[loopIndex] < viewX + 256 && objectX[loopIndex] > viewX - 256) {
                objectDrawX = objectX[loopIndex];
                objectDrawY = objectY[loopIndex];
                scratch = loopIndex * 8;
                // Type 27 is shifted by both offsets, types 34 and 35 only when byte 0 is -25 or
                // -18, and all other types by y only.
                if (objectData[scratch + 2] == 27) {
                    objectDrawX += objectData[scratch + 0];
                    objectDrawY += objectData[scratch + 5];
                } else if (objectData[scratch + 2] != 35 && objectData[scratch + 2] != 34) {
                    objectDrawY += objectData[scratch + 5];
                } else if (objectData[scratch + 0] == -25 || objectData[scratch + 0] == -18) {
                    objectDrawX += objectData[scratch + 1];
                    objectDrawY += objectData[scratch + 5];
                }
                // An object is handled only when its x lies between viewX - 64 and viewX + 128 and
                // flag bit 1 is clear; with the bit set it is neither drawn nor collided with.
                if (objectDrawX > viewX - 64 && objectDrawX < viewX + 128 && (objectData[scratch + 3] & 1) == 0) {
                    if ((objectData[scratch + 3] & 2) == 0) {
                        if (objectData[scratch + 2] == 27) {
                            drawSprite(objectDrawX - viewX, objectDrawY - viewY, 50 + objectData[scratch + 2], gameGraphics, directGraphics);
                        } else {
                            drawSprite(objectDrawX - viewX, objectDrawY - viewY, 50 + objectData[scratch + 2] + objectData[scratch + 0], gameGraphics, directGraphics);
                        }
                        // A type 25 object may carry overlays: tile 80 for flag 8 and tile 87 for
                        // flag 0x40.
                        if (objectData[scratch + 2] == 25) {
                            if ((objectData[scratch + 3] & 8) != 0) {
                                drawSprite(objectDrawX - viewX, objectDrawY - viewY, 80, gameGraphics, directGraphics);
                            }
                            if ((objectData[scratch + 3] & 0x40) != 0) {
                                drawSprite(objectDrawX - viewX, objectDrawY - viewY, 87, gameGraphics, directGraphics);
                            }
                        }
                        // visibleIndices and foregroundIndices must be able to hold every object
                        // that passes these tests in one frame.
                        visibleIndices[visibleCount] = loopIndex;
                        // Type 28 collides only while player1Lock is 0, player2State is not 1 and
                        // player1State is not 6; the focus is moved to player one first.
                        if (player1Lock == 0 && player2State != 1 && player1State != 6 && objectData[visibleIndices[visibleCount] * 8 + 2] == 28) {
                            focusX = playerPositions[0];
                            focusY = playerPositions[1];
                            collideWithObject(visibleIndices[visibleCount]);
                        }
                        visibleCount++;
                    } else {
                        foregroundIndices[foregroundCount] = loopIndex;
                        // Foreground collisions are gated by foregroundLock instead and leave the
                        // focus unchanged.
                        if (foregroundLock == 0 && player2State != 1 && player1State != 6 && objectData[foregroundIndices[foregroundCount] * 8 + 2] == 28) {
                            collideWithObject(foregroundIndices[foregroundCount]);
                        }
                        foregroundCount++;
                    }
                }
            }
            loopIndex++;
        }
    }

    /* 绘制状态栏：小地图、生命、金币和开场倒计时 */
    private void drawHud() {
        // The focus follows player two in state 1, otherwise player one; in state 1 or player
        // one's state 6, y is taken only while countdown is 0.
        if (player2State == 1) {
            focusX = playerPositions[2];
            if (countdown == 0) {
                focusY = playerPositions[3];
            }
        } else if (player1State == 6) {
            focusX = playerPositions[0];
            if (countdown == 0) {
                focusY = playerPositions[1];
            }
        } else {
            focusX = playerPositions[0];
            focusY = playerPositions[1];
        }
        drawSprite(38, 2, 1, gameGraphics, directGraphics);
        drawSprite(116, 2, 1, gameGraphics, directGraphics);
        // 每 50 枚金币换一条命
        if (coins >= 50) {
            coins -= 50;
            lives++;
        }
        gameGraphics.setColor(0);
        gameGraphics.fillRect(45, 4, 73, 5);
        gameGraphics.setColor(16777215);
        gameGraphics.fillRect(45, 5, 73, 3);
        // The minimap scales x to a 77-pixel track, so levelWidth must be non-zero; x 500 in a
        // 1000-wide level gives 38, drawn at 76.
        playerPositions[4] = playerPositions[0] * 77 / levelWidth;
        playerPositions[5] = playerPositions[2] * 77 / levelWidth;
        drawSprite(38 + playerPositions[5], -2, 0, gameGraphics, directGraphics);
        drawSprite(38 + playerPositions[4], -2, 65556, gameGraphics, directGraphics);
        drawSprite(0, 0, 66, gameGraphics, directGraphics);
        // Lives are capped at 9 so that one digit tile can show them.
        if (lives > 9) {
            lives = 9;
        }
        drawSprite(16, 4, 65536 + lives, gameGraphics, directGraphics);
        drawSprite(0, 109, 65549, gameGraphics, directGraphics);
        // Coins are shown as two digits, so 37 draws the tiles for 3 and 7.
        int tens = coins / 10;
        drawSprite(12, 112, 65536 + tens, gameGraphics, directGraphics);
        drawSprite(18, 112, 65536 + (coins - tens * 10), gameGraphics, directGraphics);
        if (player2State != 1 && player1State != 6 && (playerFlags & 0x20) == 0) {
            // Before the start flag is set, countdown 0-4, 5-9 and 10-14 show bank 1 tiles 3, 2
            // and 1. At 15 flag 0x20 is set and play begins.
            if (countdown >= 0 && countdown < 5) {
                drawSprite(64, 64, 65539, gameGraphics, directGraphics);
            } else if (countdown >= 5 && countdown < 10) {
                drawSprite(64, 64, 65538, gameGraphics, directGraphics);
            } else if (countdown >= 10 && countdown < 15) {
                drawSprite(64, 64, 65537, gameGraphics, directGraphics);
            } else {
                playerFlags |= 0x20;
                if (player1State == 1 || player1State == 0) {
                    player1Frame = 0;
                }
                if (player1State == 2 || player1State == 3) {
                    if ((playerFlags & 0x10) != 0 && player1Frame == 1) {
                        playerFlags &= ~0x10;
                        pendingAction = -1;
                    }
                    if (player1Frame == 0) {
                        jumpPhase = 0;
                        playerFlags &= ~0x10;
                        resetPlayerJump();
                    }
                }
            }
            // This counts once per frame until the start flag is set, after which the block is
            // skipped.
            countdown++;
        }
    }

    /* 推进对象动画、连锁触发和延时切换 */
    private void updateObjects() {
        // Three slots, where -1 marks an empty slot. Timer 0 sets the start frame (18 for type 3,
        // 15 for type 6), timers 1 and 2 advance the frame, and timer 3 sets flag bit 1 on the
        // object and hands the slot to a neighbour.
        for (byte slot = 0; slot < 3; slot++) {
            if (animatedObjects[slot] != -1) {
                if (objectData[animatedObjects[slot] * 8 + 7] == 0) {
                    if (animationTimers[slot] > 0) {
                        if (animationTimers[slot] < 3) {
                            if (animationTimers[slot] == 1 && objectData[animatedObjects[slot] * 8 + 2] == 3 && objectData[animatedObjects[slot] * 8 + 0] != 18) {
                                objectData[animatedObjects[slot] * 8 + 0] = 18;
                            }
                            if (objectData[animatedObjects[slot] * 8 + 2] == 3 && objectData[animatedObjects[slot] * 8 + 0] < 20) {
                                objectData[animatedObjects[slot] * 8 + 0]++;
                            }
                            if (objectData[animatedObjects[slot] * 8 + 2] == 6 && objectData[animatedObjects[slot] * 8 + 0] < 17) {
                                objectData[animatedObjects[slot] * 8 + 0]++;
                            }
                        } else {
                            objectData[animatedObjects[slot] * 8 + 3] |= 1;
                            // Slot 2 looks for an object directly above, at the same x and within
                            // 16 pixels.
                            if (slot != 0 && slot != 1) {
                                scratch = objectX[animatedObjects[2]];
                                workY = objectY[animatedObjects[2]];
                                byte previous = animatedObjects[2];
                                // 寻找正上方 16 像素内的下一个同类对象
                                for (byte other = 0; other < objectCount; other++) {
                                    workX = objectX[other];
                                    workDelta = objectY[other];
                                    workDelta += objectData[other * 8 + 5];
                                    // The search stops at the first type 3 or 6 object, which
                                    // takes the slot, or at a type 4 object, which blocks it.
                                    if (animatedObjects[2] != other && scratch == workX && workY - workDelta > 0 && workY - workDelta < 16) {
                                        if (objectData[other * 8 + 2] == 6 || objectData[other * 8 + 2] == 3) {
                                            animatedObjects[2] = other;
                                            // The increment below turns this 0 into 1 for the new
                                            // object.
                                            animationTimers[slot] = 0;
                                            break;
                                        }
                                        if (objectData[other * 8 + 2] == 4) {
                                            break;
                                        }
                                    }
                                }
                                if (previous == animatedObjects[2]) {
                                    // The increment below turns this -1 into 0, leaving an empty
                                    // slot with a reset timer.
                                    animationTimers[slot] = -1;
                                    animatedObjects[2] = -1;
                                }
                            } else {
                                scratch = objectX[animatedObjects[slot]];
                                workY = objectY[animatedObjects[slot]];
                                // Slot 0 steps to the previous index and slot 1 to the next; the
                                // neighbour is kept only if it is type 3 or 6 and lies within 16
                                // pixels horizontally.
                                if (slot == 0) {
                                    if (animatedObjects[slot] > 0) {
                                        animatedObjects[slot]--;
                                    }
                                } else if (animatedObjects[slot] < objectCount) {
                                    animatedObjects[slot]++;
                                }
                                if (objectData[animatedObjects[slot] * 8 + 2] != 6 && objectData[animatedObjects[slot] * 8 + 2] != 3) {
                                    animatedObjects[slot] = -1;
                                    animationTimers[slot] = -1;
                                } else {
                                    workX = objectX[animatedObjects[slot]];
                                    workDelta = objectY[animatedObjects[slot]];
                                    workDelta = scratch - workX;
                                    if (workDelta < 0) {
                                        workDelta = -workDelta;
                                    }
                                    if (workDelta < 16) {
                                        // The increment below turns this -1 into 0, so the
                                        // neighbour starts at timer 0.
                                        animationTimers[slot] = -1;
                                    } else {
                                        animatedObjects[slot] = -1;
                                        animationTimers[slot] = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        if (objectData[animatedObjects[slot] * 8 + 2] == 3) {
                            objectData[animatedObjects[slot] * 8 + 0] = 18;
                        }
                        if (objectData[animatedObjects[slot] * 8 + 2] == 6) {
                            objectData[animatedObjects[slot] * 8 + 0] = 15;
                        }
                    }
                    animationTimers[slot]++;
                } else if ((objectData[animatedObjects[slot] * 8 + 2] == 3 || objectData[animatedObjects[slot] * 8 + 2] == 6)
                        && (slot == 1 && animatedObjects[1] != animatedObjects[0] || slot == 0 || slot == 2 && animatedObjects[2] != animatedObjects[0])) {
                    // While byte 7 is non-zero the frame counts up to 3, then byte 7 is cleared
                    // and frame 15 set. Slots 1 and 2 skip an object that slot 0 already holds, so
                    // it is not advanced twice.
                    if (objectData[animatedObjects[slot] * 8 + 0] < 3) {
                        objectData[animatedObjects[slot] * 8 + 0]++;
                    } else {
                        objectData[animatedObjects[slot] * 8 + 7] = 0;
                        objectData[animatedObjects[slot] * 8 + 0] = 15;
                    }
                }
            }
        }
        // The chain advances one step per update. A type 12 object gets frame 2 and the chain
        // moves to the next index, a type 13 gets frame 2 and ends the chain, and any other type
        // ends it.
        if (chainObject != -1) {
            if (objectData[chainObject * 8 + 2] != 13 && objectData[chainObject * 8 + 2] != 12) {
                chainObject = -1;
            } else if (objectData[chainObject * 8 + 2] != 13 && objectData[chainObject * 8 + 2] == 12) {
                objectData[chainObject * 8 + 0] = 2;
                chainObject++;
            } else {
                objectData[chainObject * 8 + 0] = 2;
                chainObject = -1;
            }
        }
        for (byte slot = 0; slot < 2; slot++) {
            if (pendingObjects[slot] != -1) {
                // Acts on the update where the timer reaches 2: type 34 gets byte 0 = -18, type 35
                // gets -25 (the values drawObjects shifts by), and type 0 gets flag bit 1.
                pendingTimers[slot]++;
                if (pendingTimers[slot] == 2) {
                    if (objectData[pendingObjects[slot] * 8 + 2] == 34) {
                        objectData[pendingObjects[slot] * 8 + 0] = -18;
                        pendingObjects[slot] = -1;
                        pendingTimers[slot] = -1;
                    } else if (objectData[pendingObjects[slot] * 8 + 2] == 35) {
                        objectData[pendingObjects[slot] * 8 + 0] = -25;
                        pendingObjects[slot] = -1;
                        pendingTimers[slot] = -1;
                    } else if (objectData[pendingObjects[slot] * 8 + 2] == 0) {
                        objectData[pendingObjects[slot] * 8 + 3] |= 1;
                        pendingObjects[slot] = -1;
                        pendingTimers[slot] = -1;
                    }
                }
            }
        }
    }

    /* 以小端序读取 32 位整数 */
    private static int readInt(byte[] data, int offset) {
        // Bytes are read low byte first. The +256 undoes sign extension on the three lower bytes,
        // and the top byte needs none because its extra bits shift out; 0x78 0x56 0x34 0x12 gives
        // 0x12345678.
        int val = data[offset++];
        if (val < 0) val += 256;
        int val2 = data[offset++];
        if (val2 < 0) val2 += 256;
        
        val |= (val2 << 8);
        
        val2 = data[offset++];
        if (val2 < 0) val2 += 256;
        
        val |= (val2 << 16);
        val |= (data[offset] << 24);
        
        return val;
    }

    /* 以小端序写入 32 位整数，返回写入后的偏移 */
    private static int writeInt(int data,byte[] array,int off) {
        // Writes the low byte first, matching readInt, and returns off + 4.
        array[off++] = (byte) (data & 0xff);
        array[off++] = (byte) (data >> 8 & 0xff);
        array[off++] = (byte) (data >> 16 & 0xff);
        array[off++] = (byte) (data >> 24 & 0xff);
        return off;
    }

    private static void drawOutlinedString(String txt, Graphics g, int x, int y, int anchor) {
        // The string is drawn at all nine offsets within one pixel, which thickens it by a pixel
        // on each side in the current colour.
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                g.drawString(txt, x + i, y + j, anchor);
            }
        }
    }

    /* packed 高 16 位为图块库，低 16 位为图块序号 */
    private void drawSprite(int screenX, int screenY, int packed, Graphics g, DirectGraphics dg) {
        // Bank 65556, for example, splits into bank 1, tile 20.
        int bankIdx = packed >> 16;
        int tileIdx = packed & 0xFFFF;
        
        int imgIdx = bankSlots[bankIdx];
        // A negative slot means the bank has no image yet, so loadTileBank is called and its
        // return value is used as the image index.
        if (imgIdx < 0) {
            imgIdx = loadTileBank(bankIdx, 0);
        }
        
        int transform = 0;
        
        // 宽度最高位表示水平翻转
        if ((collisionBox[imgIdx][tileIdx] & 0x8000) != 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        
        // The tile is placed with its anchor offsets subtracted from the screen position.
        int drawX = screenX - obstacleData[imgIdx][tileIdx];
        int drawY = screenY - offsetData[imgIdx][tileIdx];
        
        // 按可视区域裁剪
        int maskX = drawX;
        int maskY = drawY;
        int maskW = collisionBox[imgIdx][tileIdx] & 0x7FFF;
        int maskH = tileSizePerTile[imgIdx][tileIdx] & 0x7FFF;
        
        // The tile rectangle is cut down to the clipLeft/clipTop/clipWidth/clipHeight area, and
        // nothing is drawn when it becomes empty.
        if (maskX + maskW > clipLeft + clipWidth) {
            maskW = clipLeft + clipWidth - maskX;
        }
        if (maskY + maskH > clipTop + clipHeight) {
            maskH = clipTop + clipHeight - maskY;
        }
        if (maskX < clipLeft) {
            maskW -= (clipLeft - maskX);
            maskX = clipLeft;
        }
        if (maskY < clipTop) {
            maskH -= (clipTop - maskY);
            maskY = clipTop;
        }
        
        if (maskW <= 0 || maskH <= 0)
            return;
        
        // The caller's clip is saved and restored so that one sprite does not narrow later
        // drawing.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        
        g.setClip(maskX, maskY, maskW, maskH);
        
        // The whole sheet is drawn, shifted so the tile's own pixels land on the clip rectangle.
        int spriteY = drawY - frameTopOffsets[imgIdx][tileIdx];
        
        // When mirrored, the tile's left edge sits at imageWidth - left - tileWidth in the flipped
        // sheet; a 100-wide sheet with left 10 and width 20 is drawn at drawX - 70.
        if (transform != 0) {
            // 镜像偏移
            int spriteX = drawX - (sprites[imgIdx].getWidth() -
                    bodyFrames[imgIdx][tileIdx] - (collisionBox[imgIdx][tileIdx] & 0x7FFF));
            dg.drawImage(sprites[imgIdx], spriteX, spriteY, 0, transform);
        } else {
            int spriteX = drawX - bodyFrames[imgIdx][tileIdx];
            g.drawImage(sprites[imgIdx], spriteX, spriteY, 0);
        }
        
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
