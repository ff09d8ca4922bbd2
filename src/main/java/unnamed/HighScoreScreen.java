/*
 * Runs the high-score name entry and the table of up to eight scores, kept in the record store
 * through BaseCanvas's static read and write helpers. The constructor loads unlockedLevels and the
 * entries. startEntry opens text entry for a new score. update polls that entry, blinks the cursor
 * and, once entry ends, calls insertScore. insertScore places the score, sorts the table in
 * descending order and calls save. paint draws the entry dialog, and paintList draws the table.
 * BaseCanvas's static read and write offsets are shared state, so each load or save resets them
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen extends TextEntry
{

	private int maxEntries = 8;
	private ScoreEntry[]entries;
	private int currentScore = 0;
	private GameScreen canvas;
	private String nameInput;
	private long lastTick;

	public HighScoreScreen(GameScreen canvas)
	{
		super(canvas);
		this.canvas = canvas;
		entries = new ScoreEntry[(maxEntries)];

		// The read position is static and shared, so it must be reset before reading the stored
		// record.
		BaseCanvas.recordIndex = 0;

		// Record layout: an int for unlockedLevels, then a name and a score per entry. An empty
		// name is read without a score.
		if ((BaseCanvas.recordStore = BaseCanvas.openRecordStore()) != null)
		{
			MemoryGame.unlockedLevels = BaseCanvas.readInt();

			for (int i = 0; i < entries.length; ++i)
			{
				String name = BaseCanvas.readString();
				// An empty name leaves its slot null, and save writes only non-null slots, so the
				// stored entries are packed at the front.
				if (!name.equals("") && entries[i] == null)
				{
					entries[i] = new ScoreEntry();
					entries[i].name = name;
					entries[i].score = BaseCanvas.readInt();

				}    
			}
		}

		else
		{
			for (int i=0;i < entries.length;i++)
			{
				if (entries[i] != null)
				{
					entries[i].name = null;
					entries[i].score = 0;
				}
			}
		}

	}

	/**
	 * Restarts the blink timer with the cursor shown, keeps the score for insertScore and starts
	 * with an empty buffer.
	 */
	public final void startEntry(int score)
	{
		lastTick = System.currentTimeMillis();
		// finished, inherited from TextEntry, serves here as the cursor-visible flag that paint
		// tests.
		finished = true;
		currentScore = score;
		begin("");
	}
	private int lengthSeen = 0;
	public static int maxNameLength = 5;
	public final void update()
	{
		if (handleKey())
		{
			nameInput = getBuffer();
			// Once the buffer grows past maxNameLength, its length is remembered. When it later
			// shrinks below that length, entry restarts from the current text. For example, a 6th
			// character sets lengthSeen to 6, and deleting back to 5 calls begin with those 5
			// characters.
			if (nameInput.length() > maxNameLength) {
				lengthSeen = nameInput.length();
			} else if (lengthSeen > nameInput.length()) {
				lengthSeen = 0;
				begin(nameInput);
			}


			// When entry ends, the committed text is cut to 5 characters. An empty name, or one
			// that starts with a space, restarts entry. Any other name is trimmed and inserted.
			if (!isActive())
			{
				nameInput = getCommitted();
				if (nameInput.length() > maxNameLength) {
					nameInput = nameInput.substring(0, maxNameLength);
				}
				System.out.println(nameInput);
				if (nameInput.equals("") || nameInput.charAt(0) == ' ')
				{	
					begin("");
				}
				else
				{
					insertScore(nameInput.trim(), currentScore);
					GameFlow.selection = 0;
				}
			}
			// cursor blink: visible for 500 ms of every second
			if (System.currentTimeMillis()-lastTick > 500 && finished)
			{
				finished = false;
				return;
			}

			// The return above skips this reset on the tick that hides the cursor, so each 1000 ms
			// cycle shows the cursor, then hides it, then restarts. The blink only advances on
			// calls where handleKey returns true.
			if (System.currentTimeMillis() - lastTick > 1000)
			{
				lastTick = System.currentTimeMillis();
				finished = true;

			}
		}

	}
	/**
	 * Pixel sizes of the outer panel and the inner score box, both centred on GameScreen.centerX
	 * and centerY.
	 */
	private int panelWidth = 116;
	private int panelHeight = 100;
	private int boxWidth = 108;
	private int boxHeight = 42;
	public final void paint(Graphics g)
	{
		this.canvas.setFont(GameFlow.fontFrames);
		int fH = canvas.getFontHeight();
		g.setColor(0xffffff);


		// Halving the width centres the panel: with centerX 88 the panel spans x 30 to 146. The
		// outline is drawn over the fill afterwards.
		BaseCanvas.fillPanel(g, GameScreen.centerX-(panelWidth>>1), GameScreen.centerY-(panelHeight>>1), panelWidth, panelHeight, 11, 11);
		g.setColor(0x0000000);
		g.drawRoundRect(GameScreen.centerX-(panelWidth>>1), GameScreen.centerY-(panelHeight>>1), panelWidth, panelHeight, 11, 11);
		g.setColor(0xffffff);


		BaseCanvas.fillPanel(g, GameScreen.centerX-(boxWidth>>1), GameScreen.centerY-(boxHeight), boxWidth, boxHeight, 11, 11);
		g.setColor(0x0000000);
		g.drawRoundRect(GameScreen.centerX-(boxWidth>>1), GameScreen.centerY-(boxHeight), boxWidth, boxHeight, 11, 11);

		g.setColor(0x000000);
		this.canvas.setFont(GameFlow.fontFrames);
		String str = this.canvas.getString(21);
		// The title sits above the score box: its y is centerY minus half of (two font heights
		// plus boxHeight).
		this.canvas.drawText(g, str, GameScreen.centerX-(this.canvas.getStringWidth(str)>>1), GameScreen.centerY-(((this.canvas.getFontHeight()<<1)+boxHeight)>>1), GameScreen.leftAnchor);

		str = currentScore +"";
		canvas.drawText(g, str, GameScreen.centerX-(this.canvas.getStringWidth(str)>>1), GameScreen.centerY-(boxHeight>>1), GameScreen.leftAnchor);


		this.canvas.setFont(GameFlow.fontFrames);
		g.setColor(0x808080);
		canvas.drawText(g, this.canvas.getString(22), GameScreen.centerX, GameScreen.centerY+8, GameScreen.topAnchor);

		// The input box is 1.5 font heights tall and starts at centerX/2, with width centerX, so
		// it covers the middle half of the screen. With a 12-pixel font, boxH is 18 and boxY is
		// centerY+22.
		int boxH = fH+(fH>>1);
		int boxX = GameScreen.centerX >>1;
		int boxY = GameScreen.centerY+fH+8 +(boxH >>3);

		BaseCanvas.drawShadowPanel(g, boxX, boxY, GameScreen.centerX, boxH, 2, 2);

		canvas.drawText(g, nameInput, boxX+4, boxY+(boxH >>3)+2, GameScreen.leftAnchor);
		if (finished)
		{
			// The cursor is placed right after the typed text, using its measured width.
			BaseCanvas.drawCursor(g, boxX + 4 + this.canvas.getStringWidth(nameInput), boxY+(boxH >> 3)+2, 2, this.canvas.getFontHeight());
		}
		canvas.drawText(g, this.canvas.getString(57), GameScreen.centerX, boxY+boxH+2, GameScreen.topAnchor);

		// The hint ids depend on whether any text has been typed and on menuFlag.
		if (canvas.flow.menuFlag) {

			if(this.nameInput.length()>0) {
				this.canvas.flow.drawBottomHints(g, 7, 5);
			} else {
				this.canvas.flow.drawBottomHints(g, 73, 5);
			}
		} else {
			if(this.nameInput.length()>0) {
				this.canvas.flow.drawBottomHints(g, 7, 6);
			} else {
				this.canvas.flow.drawBottomHints(g, 73, 6);
			}
		}
	}

	/**
	 * Scans the slots in order. A free slot takes the new entry. A slot with the same name is
	 * replaced only when the new score is not lower, which ends the scan. With eight other names,
	 * the last slot is replaced only by a higher score. For example, if the last slot holds 100, a
	 * newcomer with 150 replaces it and a newcomer with 50 does not. Each path through the loop
	 * sets added and flow state 10.
	 */
	private void insertScore(String name, int score)
	{

		boolean added = false;
		for (int counter= 0; counter < entries.length; counter++)
		{
			if (entries[counter] == null)
			{
				entries[counter]=new ScoreEntry();

				entries[counter].name = name;
				entries[counter].score = score;

				canvas.flow.state =10;

				added = true;
				break;
			}
			if (!entries[counter].name.equals(name)) {
				if (counter==(entries.length-1))
				{
					if (entries[counter].score<score) {
						entries[counter].name = name;
						entries[counter].score = score;
					}
					canvas.flow.state =10;
					added = true;

				}
			}
			else
			{
				if (entries[counter].score > score)
				{
				}
				else
				{
					entries[counter].name = name;
					entries[counter].score = score;
				}    
				canvas.flow.state =10;
				added = true;
				break;
			} 

		}

		// Pairwise swaps put the non-null entries in descending score order. Null slots are never
		// swapped, so they stay at the end.
		for (int counter= 0; counter < entries.length; counter++)
		{

			for (int counter2= counter+1; counter2 < entries.length; counter2++)
			{

				if (entries[counter] != null && entries[counter2] != null )
					if (entries[counter].score< entries[counter2].score)
					{
						ScoreEntry sc = entries[counter];
						entries[counter] = entries[counter2];
						entries[counter2] = sc;
					}

			}
		}
		if (added) {
			save();
		}

	}

	public final void paintList(Graphics graphics)
	{
		canvas.flow.drawLabel(graphics, 13, GameScreen.centerX);	
		canvas.setFont(GameFlow.fontFrames);
		// Rows are one font height minus 2 apart and start 12 pixels plus one row below the top
		// edge of the panel.
		int boxH = (canvas.getFontHeight()-2);
		graphics.setColor(0xffffff);
		BaseCanvas.fillPanel(graphics, GameScreen.centerX-(panelWidth>>1), GameScreen.centerY-(panelHeight>>1), panelWidth, panelHeight, 11, 11);
		graphics.setColor(0x0000000);
		graphics.drawRoundRect(GameScreen.centerX - (panelWidth>>1), GameScreen.centerY-(panelHeight>>1), panelWidth, panelHeight, 11, 11);

		int baseX = GameScreen.centerX-(panelWidth>>1);
		int baseY = GameScreen.centerY-(panelHeight>>1)+4;

		canvas.drawText(graphics, canvas.getString(23), baseX+20, baseY, GameScreen.leftAnchor);
		baseX = GameScreen.centerX+(panelWidth >>1);

		String str = canvas.getString(24);

		// The score header is string 24 with its last three characters dropped and upper-cased, so
		// that string must have at least three characters.
		canvas.drawText(graphics, canvas.getString(24).substring(0, str.length()-3).toUpperCase(), baseX-20, baseY, GameScreen.rightAnchor);
		baseY += boxH+8;
		int textY = 0;
		// The sorted table fills from slot 0, so a null first slot means no scores are stored, and
		// the empty-table message is shown instead.
		if (entries[0] == null)
		{
			textY = GameScreen.centerY-boxH;
			canvas.drawText(graphics, canvas.getString(65), GameScreen.centerX, textY, GameScreen.topAnchor);
		}	
		else {
			for (int counter=0; counter < entries.length; counter++)
			{
				if (entries[counter] == null)
				{
				}
				else
				{
					baseX = GameScreen.centerX-(panelWidth>>1);
					canvas.drawText(graphics, entries[counter].name, baseX + 20, baseY + (boxH*counter), GameScreen.leftAnchor);
					baseX = GameScreen.centerX+(panelWidth>>1);
					str = entries[counter].score+"";
					canvas.drawText(graphics, str, baseX - 20, baseY + (boxH*counter), GameScreen.rightAnchor);
				}
			}
		}
		if (canvas.flow.menuFlag) {
			canvas.flow.drawBottomHints(graphics, 73, 5);
		} else {
			canvas.flow.drawBottomHints(graphics, 73, 6);
		}
	}
	/**
	 * Each call builds a new 512-byte buffer and resets the shared write offset. The layout
	 * matches what the constructor reads: unlockedLevels, then a name and a score for each
	 * non-null slot in table order.
	 */
	public final void save()
	{
		int counter;
		BaseCanvas.writeOffset = 0;
		BaseCanvas.writeBuffer = new byte[512];
		BaseCanvas.writeInt(MemoryGame.unlockedLevels);
		for (counter=0; counter < entries.length; counter++)
		{
			if (entries[counter] != null)
			{	
				BaseCanvas.writeString(entries[counter].name);
				BaseCanvas.writeInt(entries[counter].score);
			}
		}
		BaseCanvas.saveBuffer(BaseCanvas.writeBuffer);
	}

}
