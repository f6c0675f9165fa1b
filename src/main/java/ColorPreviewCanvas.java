/*
 * Shows a full-screen colour editor holding one red, green and blue value (0..255), drawn as
 * numeric labels, proportional gradient bars, a filled swatch and decimal and hex readouts. The
 * constructor starts a background thread running run(). That thread repeats the digit-key step
 * stored in keyCode while keyRepeated has set it and keyReleased has not cleared it. keyPressed
 * applies a single step. On key code -5 it writes the colour into ColorData.colors and the owner's
 * list and then switches screens; -7 switches without saving. setColor loads a starting colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorPreviewCanvas extends Canvas
implements Runnable{
    
    EditorController owner;

    int red;

    int green;

    int blue;

    // Key currently held down; its action is repeated by run()
    int keyCode;

    int width;

    int height;

    Font font;

    /**
     * Reads the size once after switching to full-screen mode, and paint() uses these cached
     * values; the thread is started last, after every field that run() reads is set.
     */
    public ColorPreviewCanvas(EditorController owner) {
        setFullScreenMode(true);
        this.owner = owner;
        width = getWidth();
        height = getHeight();
        keyCode = 0;
        font   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        red   = green = blue = 0;
        new Thread(this).start();
    }

    public void setColor(int rgb) {
        // Takes bits 16-23, 8-15 and 0-7 and drops anything above bit 23, so 0xFF336699 gives
        // 0x33, 0x66 and 0x99.
        red   = rgb >> 16 & 255;
        green = rgb >> 8 & 255;
        blue   = rgb & 255;
        repaint();        
    }

    /**
     * Gives lowercase hex padded to at least two digits, e.g. 10 gives "a" and then "0a"; values
     * above 255 come back with more than two digits.
     */
    public static String toHex(int value) {
        String s = Integer.toHexString(value);
        if(s.length() < 2) 
            s = "0" + s;
        return s;
    }

    /**
     * Builds "0x" plus two digits per channel, e.g. 0x12AB05 gives "0x12ab05"; paint() builds the
     * same text inline from the fields.
     */
    public static String formatHexColor(int rgb) {
        StringBuffer stringbuffer = new StringBuffer("0x");
        stringbuffer.append(toHex(rgb >> 16 & 255));
        stringbuffer.append(toHex(rgb >> 8 & 255));
        stringbuffer.append(toHex(rgb & 255));
        return stringbuffer.toString();
    }

    // Draws vertical lines from x up to barWidth + 40, blending each channel from its start to its end value
    public static void drawGradientBar(Graphics g, int redFrom, int redTo, int greenFrom, int greenTo, int blueFrom, int blueTo, 
            int x, int y, int barWidth, int barHeight)
    {
        try{
            int endX = barWidth + 40;
            int bottom = barHeight + y;
            // span is at least 1, so the division below is never by zero when the bar is empty or
            // one pixel wide.
            int span = barWidth > 1 ? barWidth - 1 : 1;
            for(; x < endX; x++){
                // When x starts at 40, the offset (x - endX + 1) runs from 1 - barWidth up to 0,
                // so each channel moves from its start value to its end value. With redFrom 100,
                // redTo 255 and barWidth 6, x=40 gives 100 + (-5*155)/5 + 155 = 100 and x=45 gives
                // 255.
                int r = redFrom + ((x - endX + 1)* (redTo - redFrom))/span + (redTo - redFrom);
                int gr = greenFrom + ((x - endX + 1)* (greenTo - greenFrom))/span + (greenTo - greenFrom);
                int b = blueFrom + ((x - endX + 1)*(blueTo - blueFrom))/span + (blueTo - blueFrom);
                // Clamping keeps every channel inside 0..255 after the truncating integer
                // division.
                if(r > 255) 
                    r = 255;
                if(gr > 255)
                    gr = 255;
                if(b > 255) 
                    b = 255;
                if(r < 0) 
                    r = 0;
                if(gr < 0) 
                    gr = 0;
                if(b < 0) 
                    b = 0;
                g.setColor(r, gr, b);
                g.drawLine(x, y, x, bottom - 1);
            }

        }catch(Exception exception){
            exception.printStackTrace();
        }
    }
    
    /**
     * Every position comes from the row height i = font height + 2. The three channel rows start
     * at y = i+10, 2i+13 and 3i+16, the label at 4i+19 and the swatch at 5i+24 with height 4i. The
     * readouts are placed upward from the bottom edge.
     */
    protected void paint(Graphics g)
    {
        int i = font.getHeight() + 2;
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(8778163);
        g.fillRect(0, 0, width, i);
        g.setColor(0);
        g.drawString("\u0110i\u1EC1u ch\u1EC9nh m\u00E0u", width / 2, 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 0, 0);
        g.drawString("" + red, 10, (i + 10) + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(38143);
        g.drawRect(39, i + 10, (width - 8) - 39, i);
        // Bar length is the channel's share of the track from x=40 to width-8, e.g. red 255 fills
        // width-48 pixels and red 0 draws nothing; the red bar blends from the current value up to
        // 255.
        drawGradientBar(g, red, 0xff, 0, 0, 0, 0, 40, (i + 10) + 1, (red * ((width - 8) - 40)) / 255, i - 1);
        g.setColor(0, 255, 0);
        g.drawString("" + green, 10, 13 + (i << 1) + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(38143);
        g.drawRect(39, 13 + (i << 1), (width - 8) - 39, i);
        drawGradientBar(g, 0, 0, green, 0xff, 0, 0, 40, 13 + (i << 1) + 1, (green * ((width - 8) - 40)) / 255, i - 1);
        g.setColor(0, 0, 255);
        g.drawString("" + blue, 10, 16 + i * 3 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(38143);
        g.drawRect(39, 16 + i * 3, (width - 8) - 39, i);
        drawGradientBar(g, 0, 0, 0, 0, blue, 255, 40, 16 + i * 3 + 1, (blue * ((width - 8) - 40)) / 255, i - 1);
        g.setColor(5201314);
        g.drawString("M\u00E0u:", 10, 19 + (i << 2) + 1, Graphics.TOP | Graphics.LEFT);

        // Packs the channels back into 0xRRGGBB for the swatch and the DEC readout.
        int rgb = red << 16 | green << 8 | blue;
        StringBuffer hex = new StringBuffer("0x");
        hex.append(toHex(red));
        hex.append(toHex(green));
        hex.append(toHex(blue));
        // Subtracting from 16777215 (0xFFFFFF) inverts every channel, so the swatch border
        // contrasts with its fill.
        g.setColor(16777215 - rgb);
        g.drawRect(9, 24 + i * 5, width - 18, i * 4);

        g.setColor(rgb);
        g.fillRect(10, 25 + i * 5, width - 19, i * 4 - 1);
        g.setColor(5201314);
        g.drawString("DEC: " + rgb, 10, height - i * 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("HEX: " + hex.toString(), 10, height - i * 3, Graphics.TOP | Graphics.LEFT);
        g.setColor(8778163);
        g.fillRect(0, height - i, width, i);
        g.setColor(0);
        g.drawString("Ok", width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("Tr\u01a1\u0309 v\u00ea\u0300", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Polls keyCode. While a digit key is held, it repeats the step with a full repaint and sleeps
     * 20 ms; otherwise it requests a one-pixel repaint and sleeps 1000 ms. The loop has no exit
     * condition.
     */
    public final void run() {
        while(true){
            // Keys 1 and 3 step red down or up with wraparound (0 to 255, 255 to 0), and key 2
            // resets it to 0; keys 4-6 and 7-9 do the same for green and blue.
            if(keyCode == KEY_NUM1 && --red < 0) 
                red = 255;
            if(keyCode == KEY_NUM2) 
                red = 0;
            if(keyCode == KEY_NUM3 && ++red > 255) 
                red = 0;
            if(keyCode == KEY_NUM4 && --green < 0) 
                green = 255;
            if(keyCode == KEY_NUM5) 
                green = 0;
            if(keyCode == KEY_NUM6 && ++green > 255) 
                green = 0;
            if(keyCode == KEY_NUM7 && --blue < 0) 
                blue = 255;
            if(keyCode == KEY_NUM8) 
                blue = 0;
            if(keyCode == KEY_NUM9 && ++blue > 255) 
                blue = 0;
            if(keyCode != 0) {
                repaint();
                try{
                    Thread.sleep(20);
                }catch(Exception exception) {
                    exception.printStackTrace();
                }
            }else{
                repaint(0, 0, 1, 1);
                try{
                    Thread.sleep(1000);
                }catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies one step per digit press with the same mapping as run(). keyCode is set only by
     * keyRepeated, so repetition begins once the platform reports a repeat.
     */
    public void keyPressed(int key) {
        if(key == KEY_NUM1 && --red < 0) 
            red = 255;
        if(key == KEY_NUM2) 
            red = 0;
        if(key == KEY_NUM3 && ++red > 255) 
            red = 0;
        if(key == KEY_NUM4 && --green < 0) 
            green = 255;
        if(key == KEY_NUM5) 
            green = 0;
        if(key == KEY_NUM6 && ++green > 255) 
            green = 0;
        if(key == KEY_NUM7 && --blue < 0) 
            blue = 255;
        if(key == KEY_NUM8) 
            blue = 0;
        if(key == KEY_NUM9 && ++blue > 255) 
            blue = 0;
        // Clears keyCode first so the thread stops stepping. Then it stores the packed colour at
        // the owner's selected index and refreshes that list entry's hex text and swatch before
        // showing screen 1.
        if(key == -5) {
            keyCode = 0;
            ColorData.colors[owner.selectedIndex] = red << 16 | green << 8 | blue; 
            owner.colorList.set(owner.selectedIndex, formatHexColor(ColorData.colors[owner.selectedIndex]), owner.createSwatchImage(ColorData.colors[owner.selectedIndex]));
            owner.showScreen(1);
        }
        // Leaves without storing, so ColorData.colors keeps its previous value.
        if(key == -7){
            keyCode = 0;
            owner.showScreen(1);
        }
        repaint();
    }

    public void keyRepeated(int key) {
        keyCode = key;
    }

    /**
     * Releasing any key stops the repetition in run().
     */
    public void keyReleased(int key) {
        keyCode = 0;
    }

}
