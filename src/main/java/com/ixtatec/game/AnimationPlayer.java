/*
 * Plays one frame sequence of a SpriteSet. setSequence picks a sequence by name and clears the
 * playback state. advance steps one frame each time the chosen clock reaches nextTick. drawFrame
 * or drawFrameAnchored then draws that frame at the point given to setPosition. The index fields
 * use -1 to mean "none", and drawing moves a -1 frameIndex to 0 before it reads a frame.
 */
package com.ixtatec.game;

import javax.microedition.lcdui.Graphics;

/**
 * 序列动画播放器
 */
final class AnimationPlayer {
    /**
     * Returns null while no sequence is selected, so callers that draw must check sequenceIndex
     * first, as both draw methods do.
     */
    public final Director currentSequence() {
    	if(sequenceIndex >= 0) {
    		return this.owner.getSequence(this.sequenceIndex);	
    	}
    	return null;
    }
	/**
	 * realTime picks the elapsed-millis clock instead of game time. Returns true when the
	 * sequence ends by restarting or holding the last frame. A plain loop returns false.
	 */
	public final boolean advance(boolean realTime) {
		if(this.sequenceIndex >= 0) {
			int time;
			if(realTime) {
				time = IsoGameCanvas.getElapsedMillis();	
			} else {
				time = IsoGameCanvas.getGameTime();
			}
			
			// nextTick is -1 after construction and after setSequence, so the first call steps at
			// once for any non-negative clock value.
			if(time >= this.nextTick) {
				Director sequence = this.owner.getSequence(this.sequenceIndex);
				this.nextTick = sequence.duration() + time;
				
				int loopType = sequence.loopType();
				int n = sequence.frameIds.length;			
				
				frameIndex++;
				repeatCount++;
				
				boolean pastEnd = frameIndex >= n;
				// repeatCount rises on every frame step, not once per full pass. With loopLimit 3
				// on a five-frame sequence, the limit ends playback after three steps.
				boolean limitReached = (this.loopLimit != -1) && (repeatCount >= loopLimit);
				
				if(pastEnd || limitReached) {
					if(this.nextSequence == -1) {
						if(loopType == 0 /* 切换到后续序列 */
								|| limitReached) {
							// The constructor leaves restartIndex at -1, so this branch can set
							// sequenceIndex to -1, after which advance and both draw methods do
							// nothing.
							this.sequenceIndex = this.restartIndex;
							this.frameIndex = 0;
							this.repeatCount = 0;
							this.loopLimit = -1;
							return true;
						}
						if(loopType == 1) /* 从第一帧重新播放 */ {
							this.frameIndex = 0;
							return false;
						}
						if(loopType == 2) /* 停在最后一帧 */ {
							// frameIndex reached n, so going back one keeps it on the last frame.
							// Each later tick repeats this and returns true again.
							this.frameIndex--;
							return true;
						}
					} else {
						this.sequenceIndex = this.nextSequence;
						this.frameIndex = 0;
						this.repeatCount = 1;
						this.loopLimit = this.nextRepeat;
						
						this.nextSequence = -1;
						this.nextRepeat = -1;						
					}
				}			
			}
		}
		return false;
	}
	
		
	private int currentFrame() {
		int index = this.frameIndex < 0 ? 0 : this.frameIndex;
		return currentSequence().frameIds[index];
	}
	
	private int drawX, drawY;
	private SpriteSet owner;
	
	public final int getDrawX() {
		return drawX;
	}

	public final int getDrawY() {
		return drawY;
	}


	private int sequenceIndex;
	private int frameIndex;
	
	private int repeatCount;//当前序列循环的数量
	private int restartIndex; //当前序列循环指定次数后，重新开始读取的序列id
	private int nextSequence; //下一个序列id
	private int nextRepeat; //下一个序列的循环次数
	private int loopLimit;//当前序列被允许循环的最大次数，达到这个次数后停止循环或跳入下一个序列
	
	int nextTick;
	
	
	
	public AnimationPlayer(SpriteSet set) {
		this.owner = set;
		this.sequenceIndex = -1;
		this.frameIndex = -1;
		this.restartIndex = -1;
		this.nextSequence = -1;
		this.nextRepeat = -1;
		this.loopLimit = -1;
		this.nextTick = -1;
	}
	public final void drawFrameAnchored(Graphics g, int anchor) {
		if(this.sequenceIndex >= 0) {
			if(this.frameIndex < 0) {
				this.frameIndex = 0;
			}
			
			int frame = currentFrame();
			// A negative frame id draws nothing for that frame.
			if(frame >= 0) {
				this.owner.drawPartAnchored(g, frame, drawX, drawY, anchor);
			}
		}
	}	
	
	public final void drawFrame(Graphics g) {
		if(this.sequenceIndex >= 0) {
			if(this.frameIndex < 0) {
				this.frameIndex = 0;
			}
			
			int frame = currentFrame();
			if(frame >= 0) {
				this.owner.drawPart(g, frame, drawX, drawY, false);
			}
		}
	}
	


	public final boolean setSequence(String seqName) {
		int index = this.owner.sequenceIndexOf(seqName);
		if(index >= 0) {
			// Choosing the sequence that is already playing keeps its frame and timing, and still
			// returns true.
			if(index != this.sequenceIndex) {
				this.sequenceIndex = index;
				this.frameIndex = -1;
				this.repeatCount = 0;
				this.loopLimit = -1;
				this.nextSequence = -1;
				this.nextRepeat = -1;
				this.nextTick = -1;
			}
			return true;
		}
		return false;	
	}
	
	public final void setPosition(int drawX, int drawY) {
		this.drawX = drawX;
		this.drawY = drawY;
	}	
}
