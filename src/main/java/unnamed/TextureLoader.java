package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

import main.dStudio;

// Utility class for loading and applying textures to meshes
public final class TextureLoader {
    // Applies a texture to a mesh, making pixels of one color transparent and of another half transparent
    public static void applyTexture(dStudio studio, Mesh mesh, String imageFile, int transparentColor, int halfTransparentColor) {
        // The appearance of submesh 0 is changed in place.
        Appearance appearance = mesh.getAppearance(0);
        Image loadedImage = null;
        Texture2D texture2D = null;

        // Attempt to load the texture image
        InputStream stream = studio.getClass().getResourceAsStream(imageFile);
        try {
            loadedImage = Image.createImage(stream);
        } catch(IOException ex) {
            // On IOException the appearance is left as it was.
            return; // image loading failed, exit silently
        } finally {
            try { stream.close(); } catch(IOException ex) {}
        }

        // Extract RGB pixel data
        int[] pixelData = new int[loadedImage.getWidth() * loadedImage.getHeight()];
        loadedImage.getRGB(pixelData, 0, loadedImage.getWidth(), 0, 0, loadedImage.getWidth(), loadedImage.getHeight());

        // Create RGBA pixel data (4 bytes per pixel)
        byte[] rgbaData = new byte[loadedImage.getWidth() * loadedImage.getHeight() * 4];
        int dataIndex = 0; // Index into RGBA array
        int pixelIndex = 0; // Index into source RGB array

        // Process each pixel
        for(; dataIndex < rgbaData.length; pixelIndex++) {
            // Set alpha channel based on transparency settings
            if((pixelData[pixelIndex] & 0xFFFFFF) == transparentColor) {
                rgbaData[dataIndex + 3] = 0; // Fully transparent
            } else if((pixelData[pixelIndex] & 0xFFFFFF) == halfTransparentColor) {
                // As a byte, -128 is 0x80, alpha 128 of 255.
                rgbaData[dataIndex + 3] = -128; // 50% transparent
            } else {
                rgbaData[dataIndex + 3] = -1; // Fully opaque
            }

            // Set RGB channels
            rgbaData[dataIndex] = (byte)((pixelData[pixelIndex] & 0xFF0000) >> 16); // Red
            rgbaData[dataIndex + 1] = (byte)((pixelData[pixelIndex] & 0xFF00) >> 8); // Green
            rgbaData[dataIndex + 2] = (byte)(pixelData[pixelIndex] & 0xFF); // Blue

            dataIndex += 4; // Move to next pixel
        }

        // Create texture from RGBA data
        Image2D image2D = new Image2D(Image2D.RGBA, loadedImage.getWidth(), loadedImage.getHeight(), rgbaData);
        texture2D = new Texture2D(image2D);

        // Configure texture parameters
        texture2D.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST); // Nearest filtering
        texture2D.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);  // Clamp wrapping

        // Replace blending with alpha compositing
        texture2D.setBlending(Texture2D.FUNC_REPLACE);
        CompositingMode compositingMode = new CompositingMode();
        // Alpha blending is needed for the alpha bytes to have effect; replace mode passes the
        // texture's alpha through.
        compositingMode.setBlending(CompositingMode.ALPHA);
        appearance.setCompositingMode(compositingMode);

        // Apply the texture to the mesh
        appearance.setTexture(0, texture2D);
    }
}
