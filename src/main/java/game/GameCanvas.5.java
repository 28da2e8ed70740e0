package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	char[] inputChars;
	byte mode;
	byte subMode;
	byte menuIndex;
	byte menuCount;
	byte[] actionKeys;
	byte levelIndex;
	byte auxCounter;
	byte stage;
	byte phase;
	byte actorState;
	byte counter2;
	byte loopIndex;
	byte count;
	byte[] contactSprites;
	byte[] tileFlags;
	int currentLevel;
	int lastTileY;
	int assetsLoaded;
	Image[] ACTOR_SPRITES;
	short[][] ACTOR_FRAME_OFFSETS;
	char[] nameChars;
	byte flip;
	int bestScore;
	int bitCount;
	int eventHead;
	int prevKeys;
	int keyMask;
	int lastKeyMask;
	int[] historyCounts;
	int[] comboHistory;
	int pressedKeys;
	int bitMask;
	int frameCount;
	int scrollX;
	int scrollY;
	int airTime;
	int frameDelay;
	byte choice;
	int scoreValue;
	int cacheIndex;
	int bonus;
	int combo;
	StringBuffer editText;
	int maxUnlocked;
	byte fallCount;
	int charIndex;
	DirectGraphics directGraphics;
	byte[] objectData;
	public byte[] collisionMap;
	public short[] mapHeights;
	public int panY;
	public int levelWidth;
	public byte[] tileMap;
	public int viewX;
	public int viewY;
	public byte[] paletteData;
	public byte[] bgCache;
	public int blockPixelHeight;
	public int blockPixelWidth;
	byte actionMode;
	byte deathStage;
	byte musicEnabled;
	byte[][] animData;
	int bossPhase;
	int soundHandle;
	int currentSound;
	int[] playerPos;
	Sound sound;
	int hitCount;
	int comboLevel;
	short[] slotTable;
	int animTimer;
	int blockY;
	int blockX;
	byte flagBits;
	byte idleFlag;
	byte armor;
	byte ammo;
	byte dieTimer;
	int countdown;
	byte gravity;
	byte bitFlags;
	byte countA;
	byte climbing;
	byte startX;
	byte startY;
	byte slotIndex;
	byte colSize;

	/**
	 * bestScore is the current key bitmask. Bit 2 moves right, bit 1 moves left, bit 4 jumps and
	 * bit 16 starts phase 5. Flag 8 is set when facing left and selects phase 2 over 3.
	 */
	private void updatePlayerState() {
		if ((this.bestScore & 4) == 0 && (this.flagBits & 1) != 0) {
			if (this.deathStage == 1) {
				this.deathStage = 2;
			}
			musicEnabled += 1;
		}

		if ((this.bestScore & 4) != 0 && (this.bestScore & 2) != 0) {
			this.flagBits &= -9;
			this.actionMode = 3;
			this.musicEnabled = 0;
			if ((this.flagBits & 2) != 0) {
				this.flagBits &= -3;
				if ((this.flagBits & 8) != 0) {
					this.phase = 2;
				} else {
					this.phase = 3;
				}

				this.dieTimer = 0;
			}
		} else if ((this.bestScore & 4) != 0 && (this.bestScore & 1) != 0) {
			this.flagBits |= 8;
			this.actionMode = 1;
			this.musicEnabled = 0;
			if ((this.flagBits & 2) != 0) {
				this.flagBits &= -3;
				if ((this.flagBits & 8) != 0) {
					this.phase = 2;
				} else {
					this.phase = 3;
				}

				this.dieTimer = 0;
			}
		}

		// After four updates airborne with the jump key up, the held jump direction is dropped.
		if (this.musicEnabled == 4) {
			this.actionMode = 0;
		}

		if ((this.bestScore & 1) == 0 && this.actionMode != 1) {
			if ((this.bestScore & 2) != 0 || this.actionMode == 3) {
				this.flagBits &= -9;
				if (this.actionMode == 1) {
					this.actionMode = 0;
				}

				// Walking right onto slope tile 4 moves down 3 for the 3-pixel step.
				if (this.playerPos[0] + 3 < this.levelWidth - 3
						&& (this.actionKeys[4] == 4 || this.actionKeys[0] == 4)) {
					this.playerPos[1] += 3;
				}

				if (this.playerPos[0] + 3 < this.levelWidth - 3) {
					if (this.phase == 1 || this.phase == 0) {
						this.phase = 1;
						if (this.counter2 < 7) {
							// counter2 is the walk frame and cycles 0 to 7.
							counter2++;
						} else {
							this.counter2 = 0;
						}

						if ((flagBits & 16) != 0) {
							this.flagBits &= -17;
						}

						if (this.actionKeys[4] != 6 && this.actionKeys[6] != 5 && this.actionKeys[7] != 5
								|| this.actionKeys[0] == 6) {
							playerPos[0] += 3;
						}
					}

					if (phase == 2 || phase == 3) {
						if ((flagBits & 16) != 0 && counter2 == 1) {
							this.flagBits &= -17;
							flip = (byte) -1;
						}
						if (counter2 == 0 && (flagBits & 1) == 0) {
							this.phase = 1;
						} else {
							this.phase = 3;
							if (this.actionKeys[6] != 5 && this.actionKeys[4] != 6 && this.actionKeys[7] != 5
									|| this.actionKeys[0] == 6) {
								playerPos[0] += 3;
							}
						}
					}

					if (phase == 5) {
						this.dieTimer = -1;
						if (this.actionKeys[6] != 5 && this.actionKeys[4] != 6 && this.actionKeys[7] != 5) {
							playerPos[0] += 3;
						}
					}
				} else {
					// x is kept within 3 and levelWidth - 3, and counter2 is reset so the walk
					// frame stops.
					this.playerPos[0] = this.levelWidth - 3;

					if (this.phase != 5 && (this.flagBits & 1) == 0) {
						this.counter2 = 0;
					}
				}
			}
		} else {
			this.flagBits |= 8;
			if (this.actionMode == 3) {
				this.actionMode = 0;
			}

			if (this.playerPos[0] - 3 > 0) {
				if (this.actionKeys[0] == 4) {
					// Walking left on slope tile 4 climbs 3 for the 3-pixel step.
					this.playerPos[1] -= 3;
				}
			} else {
				this.playerPos[0] = 3;
			}

			if (this.playerPos[0] - 3 > 0) {
				if (this.phase == 0 || this.phase == 1) {
					if ((flagBits & 16) != 0) {
						this.flagBits &= -17;
					}
					this.phase = 0;
					if (this.counter2 < 7) {
						counter2++;
					} else {
						this.counter2 = 0;
					}

					if (this.actionKeys[3] != 6 && this.actionKeys[6] != 6 && this.actionKeys[7] != 6
							|| this.actionKeys[0] == 6) {
						playerPos[0] -= 3;
					}
				}
				if (phase == 2 || phase == 3) {
					if ((flagBits & 16) != 0 && counter2 == 1) {
						this.flagBits &= -17;
						flip = (byte) -1;
					}
					if (counter2 == 0 && (flagBits & 1) == 0) {
						this.phase = 0;
					} else {
						this.phase = 2;
						if (this.actionKeys[6] != 6 && this.actionKeys[3] != 6 && this.actionKeys[7] != 6) {
							playerPos[0] -= 3;
						}
					}
				}

				if (phase == 5) {
					dieTimer = -1;
					if (this.actionKeys[6] != 6 && this.actionKeys[3] != 6 && this.actionKeys[7] != 6
							|| this.actionKeys[0] == 6) {
						playerPos[0] -= 3;
					}
				}
			} else {
				playerPos[0] = 3;

				if (this.phase != 5 && (this.flagBits & 1) == 0) {
					this.counter2 = 0;
				}
			}
		}

		if ((this.bestScore & 4) != 0) {
			if ((this.flagBits & 1) == 0 && (this.actionKeys[0] != 0 || this.actionKeys[3] != 0 || this.actionKeys[4] != 0 || this.actionKeys[6] != 0)) {
				if (this.phase == 1 || this.phase == 0) {
					this.flagBits |= 1;
					this.countdown = 0;
					this.deathStage = 1;
					this.actionKeys[0] = 0;
					// Upward start speed. It grows by 2 each update and is capped at 4, so the
					// climb is -9-7-5-3-1 = 25 pixels before falling.
					this.animTimer = -9;
					if ((this.flagBits & 8) != 0) {
						this.phase = 2;
						this.counter2 = 1;
					} else {
						this.phase = 3;
						this.counter2 = 1;
					}
				}

				if (this.phase == 2 || this.phase == 3) {
					if ((this.flagBits & 16) != 0 && this.counter2 == 1) {
						this.flagBits &= -17;
						this.flip = (byte) -1;
					}
					if (this.counter2 == 0) {
						this.deathStage = 0;
						this.resetTimers();
					}
				}
			} else if ((this.flagBits & 4) == 0 && (this.flagBits & 1) != 0 && this.deathStage == 2) {
				this.countdown = 0;
				this.actionKeys[0] = 0;
				this.flagBits |= 4;
				this.flagBits |= 1;
				// The second impulse is given only while flag 4 is clear. Flag 4 is then set, so
				// no third one follows until landing clears it.
				this.animTimer = -7;
				this.deathStage = 3;
			}
		} else if ((this.bestScore & 16) != 0 && (this.actionMode != 3 || this.actionMode != 1)) {
			if ((this.flagBits & 2) == 0) {
				this.flagBits |= 2;
				this.dieTimer = 0;
				this.phase = 5;
				this.counter2 = 0;
			} else {
				this.dieTimer = 0;
			}
		}

		if ((this.bestScore & 4) == 0 && (this.flagBits & 1) != 0 && this.deathStage == 1) {
			this.deathStage = 2;
		}

		if (this.bestScore == 0 && (this.actionKeys[6] == 1 || this.actionKeys[0] == 1 || this.actionKeys[0] == 4 || this.actionKeys[0] == 6)
				&& (this.flagBits & 1) == 0 && (this.flagBits & 4) == 0 && (this.flagBits & 2) == 0) {
			if (this.phase == 1 || this.phase == 0) {
				this.counter2 = 0;
			}

			if (this.phase == 2 || this.phase == 3) {
				if ((this.flagBits & 16) != 0 && this.counter2 == 1) {
					this.flagBits &= -17;
					this.flip = (byte) -1;
				}
				if (this.counter2 == 0) {
					this.deathStage = 0;
					this.flagBits &= -17;
					this.resetTimers();
				}
			}
		}

	}

	private void wakeEnemies(int limitX, int eventType) {
		// each slot holds three shorts: object index, x position, spare
		slotIndex = 0;
		while (slotIndex < 6) {
			// Each slot is three shorts. An x of -1 marks an empty slot.
			if (slotTable[3 * slotIndex + 1] != -1 && slotTable[3 * slotIndex + 1] < limitX) {
				if (eventType == 1) {
					if ((objectData[slotTable[3 * slotIndex + 0] * 8 + 3] & 8) == 0) {
						// The flag is set before triggering, so each object fires once for each
						// event kind: bit 8 for event 1 and bit 0x40 for the others.
						objectData[slotTable[3 * slotIndex + 0] * 8 + 3] |= 8;
						triggerSlot(eventType, slotIndex);
					}
				} else if ((objectData[slotTable[3 * slotIndex + 0] * 8 + 3] & 0x40) == 0) {
					objectData[slotTable[3 * slotIndex + 0] * 8 + 3] |= 0x40;
					triggerSlot(eventType, slotIndex);
				}
			}
			slotIndex++;
		}
	}

	private void updateKeyState() {
		// keys down now that were not down on the previous update
		bestScore = keyMask;
		// Example: prevKeys 0b0101 and now 0b0110 give xor 0b0011, and masking with now leaves
		// 0b0010, the only new key.
		pressedKeys = (bestScore ^ prevKeys) & bestScore;
		prevKeys = bestScore;
	}

	private void popKey() {
		// apply one buffered key event from the 16-entry ring
		lastKeyMask &= 255 - ((comboHistory[bitCount]));
		lastKeyMask |= ((historyCounts[bitCount]));
		// Zeroing the slot makes a repeated read of it change nothing.
		comboHistory[bitCount] = (historyCounts[bitCount]) = 0;

		if (bitCount != eventHead) {
			// Shift binds before &, so the mask is 15 and the ring wraps after 16 slots: from 15,
			// (16 & 15) gives 0. The index stops at eventHead, so once caught up, later calls
			// re-read a slot that was already cleared.
			bitCount = (bitCount + 1) & 255 >> 4;
		}

		bestScore = lastKeyMask;
		pressedKeys = (bestScore ^ prevKeys) & bestScore;
		prevKeys = bestScore;
	}

	private void loadLevel(int level) {
		if (level != this.currentLevel) {
			StringBuffer key = new StringBuffer().append("S").append(level + 1);

			// currentLevel is set before the read, so a missing record still counts as loaded and
			// falls back to the defaults.
			this.currentLevel = level;

			byte[] record;
			// The record for level n is stored under "S" + (n+1), for example "S1" for level 0. It
			// is accepted only when its leading int is 13.
			if ((record = readRecord(key.toString(), 0)) == null || readInt(record, 0) != 13) {
				this.countA = 0;
				this.startY = 0;
				this.startX = 3;
				this.bitFlags = 0;
				this.gravity = 0;
				this.climbing = 1;
				return;
			}

			this.startX = record[7];
			this.startY = record[8];
			this.bitFlags = record[9];
			this.countA = record[10];
			this.gravity = record[11];
			this.climbing = record[12];
		}

	}

	private int loadLevelCode(int level) {
		// No more than three loads. After that the call returns 0 and the names are left as they
		// are.
		if (this.lastTileY == 3) {
			return 0;
		} else {
			StringBuffer key = new StringBuffer().append("S").append(level + 1);

			++this.lastTileY;

			byte[] record;
			if ((record = readRecord(key.toString(), 0)) == null || readInt(record, 0) != 13) {
				// Fallback name is "AAA".
				this.nameChars[0] = 65;
				this.nameChars[1] = 65;
				this.nameChars[2] = 65;

				return 1;
			} else {
				for (int index = 0; index < 3; ++index) {
					this.nameChars[index] = (char) record[4 + index];
				}

				return 1;
			}
		}
	}

	private void loadSoundData(final int index, final InputStream stream, final int length) throws Exception {
		// Each index is filled only once. Later calls leave the stream unread.
		if (this.animData[index] == null) {
			this.animData[index] = new byte[length];
			stream.read(this.animData[index], 0, length);
		}

	}

	private void loadStartInfo() {
		if (this.assetsLoaded != 1) {
			this.assetsLoaded = 1;

			byte[] record;
			if ((record = readRecord("S0", 0)) == null || readInt(record, 0) != 7) {
				this.comboLevel = 1;
				this.hitCount = 0;
				return;
			}

			this.comboLevel = record[5];
			this.hitCount = record[4];
			// choice keeps its earlier value when the record is missing.
			this.choice = record[6];
		}

	}

	private int handleTextInput(final char[] initialText, final int maxLength) {
		Object cleared = null;
		int charPos;
		// The first call only sets up the buffer and the cursor.
		if (this.airTime == 0) {
			this.cacheIndex = 0;
			this.editText = new StringBuffer().append(initialText);
			return 0;
		} else {
			StringBuffer keyChars;
			int index;
			if (this.pressedKeys != 0) {
				// 48 to 57 are the digit keys, which use multi-tap. Other keys return -1 for
				// cancel, 1 for accept, 0 after a change and 128 for no change.
				if (this.bitMask < 48 || this.bitMask > 57) {
					this.combo = 0;
					if (this.bitMask == 35) {
						return -1;
					}

					if (this.bitMask == 42) {
						return 1;
					}

					if (this.bitMask == -5) {
						return 1;
					}

					if (this.bitMask == -10) {
						return 1;
					}

					String charset = getString(65553).toString();
					if (this.bitMask == -6) {
						return 1;
					}

					if (this.bitMask == -7) {
						return -1;
					}

					if (this.cacheIndex > 0 && this.bitMask == -3) {
						--this.cacheIndex;
					}

					if (this.cacheIndex < maxLength - 1 && this.bitMask == -4) {
						++this.cacheIndex;
					}

					if (this.bitMask != -2 && this.bitMask != -1) {
						return 128;
					}

					// step through the character set with up and down
					index = charset.indexOf((this.editText.charAt(this.cacheIndex)));
					// Key -1 steps forward one and key -2 steps back one. A character not in the
					// set gives -1, so it wraps to the first or the last entry.
					++index;
					if (this.bitMask == -2) {
						index -= 2;
					}

					if (index >= charset.length()) {
						index = 0;
					}

					if (index < 0) {
						index = charset.length() - 1;
					}

					this.editText.setCharAt(this.cacheIndex, charset.charAt(index));
					return 0;
				} else {
					// multi-tap entry on the number keys
					keyChars = getString(this.bitMask - 48 + 65554);
					// A different digit commits the pending character and advances the cursor, but
					// never past maxLength - 1.
					if (this.combo != this.bitMask) {
						if (this.combo != 0) {
							if (this.cacheIndex < maxLength - 1) {
								++this.cacheIndex;
							}
						}

						this.charIndex = 0;
						this.combo = this.bitMask;
						this.bonus = this.airTime;
					}

					// The modulo makes repeated taps cycle through the key's letters.
					charPos = this.charIndex % keyChars.length();
					this.editText.setCharAt(this.cacheIndex, keyChars.charAt(charPos));
					return 0;
				}
			} else if (this.airTime - this.bonus > 15) {
				if (this.cacheIndex < maxLength - 1) {
					if (this.combo != 0) {
						this.combo = 0;
						this.charIndex = 0;
						++this.cacheIndex;
					}
				}
			}

			return 128;
		}
	}

	private void updatePlayer() {
		if (this.phase != 6 && this.actorState != 1) {
			// Contact slots are cleared first so values from the previous update do not leak into
			// this one.
			this.actionKeys[6] = 0;
			this.actionKeys[7] = 0;
			if ((this.flagBits & 2) != 0) {
				++this.dieTimer;
				if (this.dieTimer < 2) {
					if (this.counter2 < 3) {
						counter2++;
					} else {
						this.counter2 = 0;
					}
				} else {
					this.dieTimer = 0;
					this.flagBits &= -3;
					if ((this.flagBits & 1) == 0) {
						this.resetTimers();
					} else {
						if ((this.flagBits & 8) != 0) {
							this.phase = 2;
						} else {
							this.phase = 3;
						}

						if (this.animTimer < 0 && this.counter2 < 5) {
							counter2++;
						}

						if (this.animTimer > 0 && this.counter2 < 7) {
							counter2++;
						}
					}
				}
			}

			if ((this.flagBits & 1) != 0) {
				this.playerPos[1] += this.animTimer;
				this.animTimer += 2;
				if (this.animTimer > 4) {
					this.animTimer = 4;
				}

				if (this.playerPos[0] - 3 - 4 > 0 && this.playerPos[0] + 3 + 4 < this.levelWidth - 3) {
					this.actionKeys[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.animTimer);
					// Tile 4 is a 1:1 slope. Being 5 pixels right of blockY puts the ground 5
					// below blockX, and the player is only pushed up onto it, never pulled down.
					if (this.actionKeys[0] == 4 && this.playerPos[0] - this.blockY >= 0
							&& this.playerPos[1] >= this.blockX + (this.playerPos[0] - this.blockY)) {
						this.playerPos[1] = this.blockX + (this.playerPos[0] - this.blockY);
					}
					updatePlayerX();
				} else {
					this.actionKeys[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.animTimer);
				}

				checkSpriteContacts();
			} else {
				if (this.playerPos[0] - 3 - 4 > 0 && this.playerPos[0] + 3 + 4 < this.levelWidth - 3) {
					this.actionKeys[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.animTimer);
					if (this.actionKeys[0] == 1 || this.actionKeys[0] == 6) {
						this.playerPos[1] = this.blockX;
					}

					if (this.actionKeys[0] == 4 && this.playerPos[0] - this.blockY > 0) {
						this.playerPos[1] = this.blockX + (this.playerPos[0] - this.blockY);
					}

					byte previousTile = this.actionKeys[0];
					// A second probe one pixel above the feet. If it finds nothing, the tile below
					// is kept, so standing is not lost at a ledge lip.
					this.actionKeys[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] - 1);
					if (this.actionKeys[0] == 0) {
						this.actionKeys[0] = previousTile;
					}

					if (this.actionKeys[0] == 4 && this.playerPos[0] - this.blockY > 0) {
						this.playerPos[1] = this.blockX + (this.playerPos[0] - this.blockY);
					}

					updatePlayerX();
					if (this.actionKeys[0] == 6 && (this.actionKeys[3] == 6 || this.actionKeys[4] == 6)) {
						this.actionKeys[0] = 0;
					}
				} else {
					this.actionKeys[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.animTimer);
				}

				checkSpriteContacts();

				if (this.actionKeys[0] == 0) {
					if (this.actionKeys[6] != 22 && this.actionKeys[7] != 1
							&& (this.actionKeys[6] != 1 || this.actionKeys[6] == 6 || this.actionKeys[6] == 5)) {
						this.animTimer += 2;
						this.playerPos[1] += this.animTimer;
						// Counts updates with no ground. After landing resets it to -1, the fourth
						// such update sets flag 16 and switches to the falling frames.
						++this.flip;
						if (this.flip > 2) {
							this.flagBits |= 16;
						}
						if ((this.flagBits & 16) != 0) {
							if ((this.flagBits & 8) != 0) {
								this.phase = 2;
							} else {
								this.phase = 3;
							}
							this.counter2 = 3;
						}

						if (this.animTimer > 4) {
							this.animTimer = 4;
						}
					}
				} else if ((this.flagBits & 16) != 0) {
					if (this.counter2 == 3) {
						this.counter2 = 2;
					} else {
						this.counter2 = 1;
					}
				}
			}

		}

		updateSlots();
		updateMovers();

		if (this.count == 1) {
			this.checkObjectCollisions(this.playerPos[0]);
		}

		// Ground tiles or contacts mark the player as standing. Only when moving down does this
		// end the jump flags and any held direction.
		if (this.actionKeys[0] == 1 || this.actionKeys[0] == 4 || this.actionKeys[0] == 6 || this.actionKeys[6] == 1 || this.actionKeys[7] == 1) {
			this.idleFlag = 1;
			if (this.animTimer > 0) {
				this.flagBits &= -2;
				this.flagBits &= -5;
				this.actionMode = 0;
			}
		} else {
			this.idleFlag = 0;
		}

		// Dropping within 16 pixels of panY counts as hitting tile 16. The phase != 6 check makes
		// the life loss and sound happen once.
		if (this.playerPos[1] > this.panY - 16) {
			this.actionKeys[0] = 16;
		}

		if (this.actionKeys[0] == 16 && this.phase != 6) {
			if (this.colSize > 0 && this.actorState != 1) {
				--this.colSize;
				this.flagBits &= -33;
			}

			this.countdown = 0;
			this.counter2 = 0;
			this.phase = 6;
			this.playsound(1, this.comboLevel, 1);
		}

		if (this.ammo != 0 && this.ammo == 1) {
			this.actionKeys[8] = this.lookupTile(this.playerPos[2], this.playerPos[3] + 4);
			if (this.actionKeys[8] == 2) {
				this.playerPos[3] = this.blockX;
			}

			if (this.actionKeys[8] == 5 && this.playerPos[2] - this.blockY > 0) {
				this.playerPos[3] = this.blockX + (this.playerPos[2] - this.blockY);
			}

			byte belowTile = this.actionKeys[8];
			this.actionKeys[8] = this.lookupTile(this.playerPos[2], this.playerPos[3] - 1);
			if (this.actionKeys[8] == 0 || this.actionKeys[8] == 1) {
				this.actionKeys[8] = belowTile;
			}

			if (this.actionKeys[8] == 5 && this.playerPos[2] - this.blockY > 0) {
				this.playerPos[3] = this.blockX + (this.playerPos[2] - this.blockY);
			}

			for (int sprite = 0; sprite < this.auxCounter; sprite++) {
				if ((this.objectData[this.contactSprites[sprite] * 8 + 3] & 2) != 0) {
					this.actionKeys[10] = this.handleHit(this.playerPos[2] - 4, this.playerPos[3] + 4, (byte) 10, (byte) 20, this.contactSprites[sprite],
							this.objectData[this.contactSprites[sprite] * 8 + 6], (byte) 0);
					this.handleEvent(sprite, 0, 10);
					if (this.actionKeys[10] != 0) {
						break;
					}
				}
			}

			if (this.actionKeys[8] != 2 && this.actionKeys[8] != 5 && this.actionKeys[10] == 0) {
				this.playerPos[3] += 2;
				// Same pattern for the second actor: reset to -1 on ground, so the fourth airborne
				// update sets armor bit 16.
				++this.fallCount;
				if (this.fallCount > 2) {
					this.armor |= 16;
					this.loopIndex = 3;
				}
			} else {
				this.armor &= -17;
				this.fallCount = (byte) -1;
			}

			if ((this.flagBits & 32) != 0 && this.actionKeys[10] != 22 && (this.actionKeys[8] == 2 || this.actionKeys[10] == 2 || this.actionKeys[8] == 5
					|| this.actionKeys[8] == 6)) {
				if (this.playerPos[2] + this.maxUnlocked < this.levelWidth - this.maxUnlocked) {
					this.playerPos[2] += this.maxUnlocked;
				} else {
					this.playerPos[2] = this.levelWidth - this.maxUnlocked;
				}
			}

			this.wakeEnemies(this.playerPos[2], 0);
		}

		if (this.playerPos[3] > this.panY - 8) {
			this.actionKeys[8] = 17;
		}

		if (this.actionKeys[8] == 17 && this.actorState != 1) {
			if (this.colSize > 0 && this.phase != 6) {
				--this.colSize;
				this.flagBits &= -33;
			}

			this.loopIndex = 0;
			this.countdown = 0;
			this.playsound(1, this.comboLevel, 1);
			this.actorState = 1;
			this.ammo = 0;
		}
	}

	private void playsound(final int index, final int volume, final int loops) {
		// Only indexes up to bossPhase can play.
		if (index <= this.bossPhase) {
			if (this.animData[index] != null) {
				if (this.sound != null) {
					this.sound.stop();
					if (volume != 0) {
						// The clip is reloaded only when it changes. A replay of the same index
						// reuses the loaded one.
						if (this.currentSound != index) {
							this.sound.init(this.animData[index], 1);
						}

						// Volume 1 gives gain 255.
						this.sound.setGain(volume * 255);
						this.sound.play(loops);
					}

					// The index is recorded even when volume is 0. A later call with the same
					// index then skips init.
					this.currentSound = index;
					this.soundHandle = loops;
				}
			}
		}
	}

	private void panTo(final int x, final int y) {
		// Centres the 128x128 view on the point.
		scrollTo(x - 64, y - 64);
	}

	private void drawScrollingMap() {
		// draws the 128x128 view, wrapping around the map edges
		int spanX = this.viewX % this.blockPixelWidth;
		int spanY = this.viewY % this.blockPixelHeight;
		int mapWidth = this.blockPixelWidth;
		int mapHeight = this.blockPixelHeight;

		int sourceX = spanX;
		int wrapWidth = 0;
		int rowOffset = spanY * this.blockPixelWidth;
		if ((spanX = mapWidth - spanX) > 128) {
			spanX = 128;
		}

		if ((spanY = mapHeight - (spanY + 1)) > 128) {
			spanY = 128;
		}

		// 444 selects DirectGraphics 444 RGB shorts, so each map pixel is one short with no alpha.
		// Example with blockPixelWidth 200 and viewX 150: this blit covers 50 columns from column
		// 150.
		this.directGraphics.drawPixels(this.mapHeights, false, sourceX + rowOffset, this.blockPixelWidth, 0, 0, spanX, spanY, 0, 444);
		if (spanX < 128) {
			wrapWidth = 128 - spanX;
			// The remaining 78 columns come from column 0 of the same rows, placed right after the
			// first strip.
			this.directGraphics.drawPixels(this.mapHeights, false, rowOffset, this.blockPixelWidth, spanX, 0, wrapWidth, spanY, 0, 444);
		}

		if (spanY < 128) {
			int wrapHeight = 128 - spanY;
			// The bottom strip restarts at row 0 of the map, keeping the same starting column.
			this.directGraphics.drawPixels(this.mapHeights, false, sourceX, this.blockPixelWidth, 0, spanY, spanX, wrapHeight, 0, 444);
			if (spanX < 128) {
				// The corner restarts at pixel 0, the top-left of the map.
				this.directGraphics.drawPixels(this.mapHeights, false, 0, this.blockPixelWidth, spanX, spanY, wrapWidth, wrapHeight, 0, 444);
			}
		}

	}

	private void releaseResources() {
		this.tileMap = null;
		this.collisionMap = null;
		this.paletteData = null;
		this.bgCache = null;
		this.mapHeights = null;
		// The map arrays are dropped first so collection can reclaim them before the next load.
		System.gc();
	}
}
