/*
 * One tile of the slide board, drawn and animated frame by frame from draw. startSlide moves the
 * tile one cell away from where it should rest, and startMove sets it moving back. After a delay,
 * x closes on startX by a share set by SlideScreen.easeMid, while y drops with growing speed until
 * it reaches startY. The board's ready flag stays false while a tile moves and turns true again
 * when it lands. At rest, the tile's y follows the board's shake offset.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Piece
{
	public Image image;
	public int index;
	private int startX;
	private int startY;
	private int targetOffset;
	private int elapsed;
	private boolean moving;
	private boolean highlighted;
	private int speed;
	public FixedPoint easing;
	public FixedPoint xPos;
	public FixedPoint yPos;
	private boolean placed;

	private final SlideScreen board;

	public Piece(SlideScreen _board, int index)
	{
        super();
		startX = 0;
		startY = 0;
		moving = false;
		highlighted = false;
		speed = 0;
		easing = new FixedPoint(0);
		xPos = new FixedPoint(0);
		yPos = new FixedPoint(0);
		placed = false;

		this.board = _board;
        this.index = index;
        // index must be a valid blockFrames entry.
        image = App.instance.blockFrames[index];
        placed = true;
    }
	public final void draw(Graphics g)
	{
        if (placed)
		{
			g.drawImage(image, board.adjustX(xPos.getWhole()),
				board.adjustY(yPos.getWhole()), Graphics.LEFT|Graphics.TOP);
		}
		if (moving)
		{
            // The delay lasts targetOffset + 1 frames: with 2, elapsed goes 0, 1, 2 and then 3
            // before movement starts.
            if (elapsed <= targetOffset)
			{
				elapsed++;
			}
			else
			{
				easing = FixedPoint.subtractFrom(startX, xPos);
				xPos.add(FixedPoint.multiply(easing, SlideScreen.easeMid));
                if (yPos.getWhole() < startY)
				{
					// Speed starts at 3 and grows before each step, so y moves by 6, 9, 12 and so
					// on, and may overshoot startY.
					speed += 3;
					yPos.addWhole(speed);
                }
				// Landing needs the whole-number gap gone and y at or past startY; the snap that
				// follows removes any overshoot.
				if ((easing.getWhole() == 0)&&(yPos.getWhole() >= startY))
				{
					xPos.setWhole(startX);
					yPos.setWhole(startY);
	                board.ready = true;
					moving = false;
				}
            }
		}
		else
		{
            this.yPos.setWhole(startY + board.shakeOffset);
        }
    }
	public final void drawHighlight(Graphics g)
	{
        if (highlighted)
		{
			g.drawImage(App.instance.cursorImage,
				xPos.getWhole() + SlideScreen.cellWidth / 2 -
				(SlideScreen.getOffsetX(board).getWhole()),
				yPos.getWhole() + (SlideScreen.cellHeight / 2) -
				(SlideScreen.getOffsetY(board).getWhole()),
				Graphics.HCENTER|Graphics.VCENTER);
		}
    }
	public final void setIndex(int _index)
	{
        this.index = _index;
        // A negative index keeps the current image.
        if (this.index >= 0)
		{
            image = App.instance.blockFrames[this.index];
        }
    }

	public final void setStart(int _startX, int _startY)
	{
        this.startX = _startX;
        this.startY = _startY;
        this.xPos.setWhole(_startX);
        this.yPos.setWhole(_startY + board.shakeOffset);
    }

	public final void commit()
	{
        // The board's pulse effect starts from this tile's current whole-number position.
        board.centerPulse.startX = this.xPos.getWhole();
		board.centerPulse.startY = this.yPos.getWhole();
        board.centerPulse.start();
    }

	public final void startMove(int _startY, int _targetOffset)
	{
        this.startY = _startY;
        targetOffset = _targetOffset;
        elapsed = 0;
        speed = 3;
        moving = true;
        board.ready = false;
    }

	/**
	 * Only directions 0, 1 and 2 are handled, bringing the tile in from the left, from above and
	 * from the right.
	 */
	public final void startSlide(int dir, int _targetOffset)
	{
        moving = true;
        switch (dir)
		{
			case 0:
			{
                startX = xPos.getWhole();
                xPos.subtractWhole(SlideScreen.cellWidth);
                startMove(startY, _targetOffset);
                break;
            }
			case 1:
			{
                startY = yPos.getWhole();
                yPos.subtractWhole(SlideScreen.cellHeight);
                startMove(startY, _targetOffset);
                break;
            }
			case 2:
			{
                startX = xPos.getWhole();
                xPos.addWhole(SlideScreen.cellWidth);
                startMove(startY, _targetOffset);
                break;
            }
        }
    }

	public final void highlight()
	{
        highlighted = true;
    }

	public final void unhighlight()
	{
        highlighted = false;
    }

	public static int getIndex(Piece p) { return p.index; }
	/**
	 * Returns the value it set.
	 */
	public static boolean setPlaced(Piece p, boolean b) { p.placed = b; return b; }
	public static boolean isPlaced(Piece p) { return p.placed; }
}
