package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

import main.dStudio;

// Main game screen handling 3D rendering and UI
public final class GameScreen extends GameCanvas {
	private dStudio studio;        // Reference to main game class
	public long frameTime;
	public Graphics graphics;      // 2D graphics context
	public Graphics3D graphics3D;  // 3D graphics context
	/**
	 * Each message line, menu and arrow hangs below and right of its position.
	 */
	public static int textAnchor = Graphics.TOP | Graphics.LEFT;  // Anchor used when drawing message lines
	public int width;              // Screen width
	public int height;             // Screen height
	
	// Key mapping
	public int[] keyCodes = {
			KEY_STAR, KEY_POUND,  // Special keys
			KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4,
			KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9
	};
	/**
	 * Must stay parallel to keyCodes; keyLabel picks the character at the same index.
	 */
	public String keyChars = "*#0123456789"; // Display characters for keys

	// Initialize game screen
	public GameScreen(dStudio currentApp, boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		studio = currentApp;
		graphics = getGraphics();
		graphics3D = Graphics3D.getInstance();
		width = getWidth();
		height = getHeight();
	}
   
	// Get the character of the first key mapped to a game action
	public final String keyName(int gameAction) {
		String name = "";
        
		for(int j = 0; j < keyCodes.length; j++) {
			if(getGameAction(keyCodes[j]) == gameAction) {
				name = keyLabel(j);
				break;
			}
		}
		return name;
	}

	// Get label for key by index
	private String keyLabel(int index) {
		String label = "";

		if(index < keyCodes.length) {
			label = keyChars.substring(index, index + 1);
		}

		return label;
	}

	// Handle screen size changes
	public final void sizeChanged(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		// The host may give the canvas a new off-screen buffer of the new size, so the Graphics is
		// fetched again.
		graphics = getGraphics();
	}

	// Enable full screen mode
	public final void enterFullScreen() {
		setFullScreenMode(true);
		// The host skips sizeChanged when the canvas is not shown yet, so the new size is applied here.
		sizeChanged(getWidth(), getHeight());
	}

	// Draw loading screen
	public final void drawLoading() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, width, height);
		graphics.drawImage(studio.splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		studio.progressBar.draw(graphics);
		graphics.setColor(0xff0000);
		graphics.drawString("Loading...", width / 2, 15, Graphics.BASELINE | Graphics.HCENTER);
		flushGraphics();
	}
 
	// Draw main game screen
	public final void drawGame() {
		// Render the 3D world first so the 2D overlay drawn afterwards lands on top; releaseTarget
		// must follow every bindTarget.
		graphics3D.bindTarget(graphics);
		graphics3D.render(studio.world);
		graphics3D.releaseTarget();
		
		graphics.setColor(0);
		// Each bar is height * menuDelay / 200 tall, e.g. height 320 and menuDelay 50 give 80px at
		// top and bottom; 100 closes the screen.
		graphics.fillRect(0, 0, width, height * studio.menuDelay / 200);
		graphics.fillRect(0, height - height * studio.menuDelay / 200, width, height * studio.menuDelay / 200);
		
		if(studio.menuMode == 0) {
			if(studio.demoCounter == 1) {
				studio.progressBar.draw(graphics);
				graphics.setColor(0xff0000);
				graphics.drawString("Loading...", width / 2, 15, Graphics.BASELINE | Graphics.HCENTER);
			} else {
				graphics.drawImage(studio.imageMainTitle, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
				if(studio.helpStep < 15) {
					studio.font.drawStringCentered("press OK/Fire", width / 2, height - studio.font.lineHeight);
				}
			}
		} else {
			studio.menu.draw();
		}
		
		flushGraphics();
	}
 
	// Draw demo screen
	public final void drawDemo() {
		graphics3D.bindTarget(graphics);
		graphics3D.render(studio.world);
		graphics3D.releaseTarget();
		
		if(studio.textBox != null) {
			studio.textBox.draw();
		}
		
		if(studio.menuMode < 15) {
			studio.font.drawStringCentered("press OK to skip", width / 2, height - studio.font.lineHeight);
			studio.font.drawStringCentered("demonstration", width / 2, height - studio.font.lineHeight * 2);
		}
		
		flushGraphics();
	}
 
	// Draw message text
	public final void drawMessage(String[] message) {
		int y = 0;
		int lineHeight = Font.getDefaultFont().getHeight();
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, width, height);
		
		if(message != null) {
			graphics.setColor(0);
			// One line height per message line.
			for(int j = 0; j < message.length; j++, y += lineHeight) {
				graphics.drawString(message[j], 0, y, textAnchor);
			}
		}
		
		flushGraphics();
	}

	// Fill screen with color
	public final void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		// studio.textBox must be non-null here.
		studio.textBox.draw();
		flushGraphics();
	}

	// Draw loading indicator
	public final void drawLoadingIndicator() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		studio.progressBar.draw(graphics);
		graphics.setColor(0xff0000);
		graphics.drawString("Loading...", width / 2, 15, Graphics.BASELINE | Graphics.HCENTER);
		flushGraphics();
	}
   
	// Draw pre-game menu over the world
	public final void drawPreGameMenu() {
		graphics3D.bindTarget(graphics);
		graphics3D.render(studio.world);
		graphics3D.releaseTarget();
		studio.menu.draw();
		flushGraphics();
	}
   
	// Draw loading frame
	public final void drawLoadingFrame() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		studio.progressBar.draw(graphics);
		graphics.setColor(0xff0000);
		graphics.drawString("Loading...", width / 2, 15, Graphics.BASELINE | Graphics.HCENTER);
		flushGraphics();
	}

	// Draw scrambling screen
	public final void drawScrambling() {
		graphics3D.bindTarget(graphics);
		graphics3D.render(studio.world);
		graphics3D.releaseTarget();
		
		if(studio.menuMode < 15) {
			studio.font.drawStringCentered("scrambling...", width / 2, studio.font.lineHeight);
			studio.font.drawStringCentered("press OK/fire to play", width / 2, height - studio.font.lineHeight);
		}
		
		flushGraphics();
	}
   
    // Draw digital clock at top-right
    public final void drawClock() {
        graphics3D.bindTarget(graphics);
        graphics3D.render(studio.world);
        graphics3D.releaseTarget();

        // Build clock string (MM:SS format with leading zeros)
        String clockText = (studio.timeMin < 10 ? "0" : "") + studio.timeMin + 
                         ":" + (studio.timeSec < 10 ? "0" : "") + studio.timeSec;

        // Calculate position with 2px right margin
        int textWidth = studio.font.stringWidth(clockText) + 2;
        // With a measured width of 30, xPos is width - 32.
        int xPos = width - textWidth;
        
        studio.font.drawString(clockText, xPos, 0);
        
        flushGraphics();
    }

	// Draw in-game menu over the world
	public final void drawInGameMenu() {
		graphics3D.bindTarget(graphics);
		graphics3D.render(studio.world);
		graphics3D.releaseTarget();
		studio.menu.draw();
		flushGraphics();
	}

	// Draw saving screen
	public final void drawSaving() {
		graphics3D.bindTarget(graphics);
		graphics3D.render(studio.world);
		graphics3D.releaseTarget();
		studio.progressBar.draw(graphics);
		graphics.setColor(0xff0000);
		graphics.drawString("Saving..." + studio.status, width / 2, 15, Graphics.BASELINE | Graphics.HCENTER);
		flushGraphics();
	}

	// Handle key presses
	public final void keyPressed(int keyCode) {
		int action;
		
		if((action = getGameAction(keyCode)) == LEFT) {
			studio.keyLeft = true;
		}
		if(action == RIGHT) {
			studio.keyRight = true;
		}
		if(action == UP) {
			studio.keyUp = true;
		}
		if(action == DOWN) {
			studio.keyDown = true;
		}
		if(action == FIRE) {
			studio.keySwap = true;
		}
		if(action == GAME_A) {
			studio.keyMenu = true;
		}
	}

	// Handle key releases
	public final void keyReleased(int keyCode) {
		int action;
		
		if((action = getGameAction(keyCode)) == UP) {
			studio.keyUpReleased = true;
		}
		if(action == DOWN) {
			studio.keyDownReleased = true;
		}
	}
}
