/*
 * Loads image icons stored next to this class on the classpath, caching the Class object on first
 * use so each file name resolves relative to this package.
 */
package com.torvoria.client.gui.images;

import javax.swing.ImageIcon;

public class Image {
    /* Class Attributes */
    static Class imageClass;
    public static ImageIcon getImage(String imageFileName) {
        Class c = imageClass;
        if (c == null) {
            try {
                c = Class.forName("com.torvoria.client.gui.images.Image");
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
            imageClass = c;
        }
        return new ImageIcon(c.getResource(imageFileName));
    }    
}
