/*
 * Holds the content of one desktop notification and shows it as a balloon message from a single
 * system-tray icon that all instances share through a static field. Constructors take an image
 * directly, load one from a classpath name or URL, or fall back to a bundled default image. On its
 * first successful call, displayTray creates and adds the shared icon and registers a shutdown
 * hook that removes it. Every call then may refresh the tooltip and shows the caption, message and
 * type held by this instance.
 */
package com.renmetia.cryptotoken.ui.tray;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrayIconNotificationHandler {

    private static final Logger log = LogManager.getLogger(TrayIconNotificationHandler.class);

    private Image image;
    private String title;
    private String toolTip;
    private String caption;
    private String message;
    /**
     * Stays NONE only for the two-argument constructor; every other constructor that takes a type
     * overwrites it with whatever is passed, null included.
     */
    private TrayIcon.MessageType type = TrayIcon.MessageType.NONE;

    /**
     * Shared by all instances: the image and tooltip of whichever instance first calls displayTray
     * build the icon, and later instances reuse it, changing only the tooltip and the message
     * shown.
     */
    private static TrayIcon trayIcon = null;

    public TrayIconNotificationHandler(
            String img, String title, String toolTip,
            String caption, String message, TrayIcon.MessageType type) {

        // The name is resolved from the classpath root through the class loader, and the resulting
        // URL goes through the URL overload, which turns it into an Image.
        this(TrayIconNotificationHandler.class.getClassLoader().getResource(img), title, toolTip, caption, message, type);
    }

    public TrayIconNotificationHandler(
            URL imgUrl, String title, String toolTip,
            String caption, String message, TrayIcon.MessageType type) {
        // The AWT toolkit builds the Image from the URL, and the Image overload stores it.
        this(Toolkit.getDefaultToolkit().createImage(imgUrl), title, toolTip, caption, message, type);
    }

    public TrayIconNotificationHandler(
            Image image,
            String title, String toolTip,
            String caption, String message,
            TrayIcon.MessageType type) {
        this.image = image;
        this.title = title;
        this.toolTip = toolTip;
        this.caption = caption;
        this.message = message;
        this.type = type;
    }


    public TrayIconNotificationHandler(
            String title, String toolTip,
            String caption, String message,
            TrayIcon.MessageType type) {
        this.title = title;
        this.toolTip = toolTip;
        this.caption = caption;
        this.message = message;
        this.type = type;
        setDefaultImage();
    }

    public TrayIconNotificationHandler(
            String title,
            String message,
            TrayIcon.MessageType type) {
        this.title = title;
        this.message = message;
        this.type = type;
        setDefaultImage();
    }

    /**
     * Reads images/icon_anf.png from the classpath. On IOException the error is logged and image
     * keeps its previous value, which is null for the constructors that call this.
     */
    private void setDefaultImage() {

        try {
            image = ImageIO.read(TrayIconNotificationHandler.class.getClassLoader().getResourceAsStream("images/icon_anf.png"));
        } catch (IOException e) {
            log.error("error cargando la imagen del tray notification", e);
        }
    }

    /**
     * type keeps its NONE default; tooltip and caption stay null.
     */
    public TrayIconNotificationHandler(
            String title,
            String message) {
        this.title = title;
        this.message = message;
        setDefaultImage();
    }

    public static void removeTray() {

        if (SystemTray.isSupported()) {
            SystemTray.getSystemTray();
        }
    }


    /**
     * Does nothing and returns when the platform has no system tray. AWTException comes from
     * adding the icon to the tray.
     */
    public void displayTray() throws AWTException, MalformedURLException {

        // Check the SystemTray is supported
        if (!SystemTray.isSupported()) {
            return;
        }
        final SystemTray tray = SystemTray.getSystemTray();

        // Flushing makes the Image drop its reconstructable resources so it is rebuilt from its
        // source the next time it is drawn.
        if(image != null) {
            image.flush();
        }

        // Only the first call creates and adds the icon. Later calls skip this block even if this
        // instance has a different image.
        if (trayIcon == null) {
            trayIcon = new TrayIcon(image, toolTip);
            trayIcon.setImageAutoSize(true);
            tray.add(trayIcon);

            // The hook only starts a daemon thread that removes the icon, so the hook returns at
            // once. Any exception from remove is ignored.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                Thread t = new Thread(() -> {
                    try {
                        tray.remove(trayIcon);
                    } catch (Exception e) {

                    }
                });
                t.setDaemon(true);
                t.start();
            }));
        }

        // The tooltip is replaced only when the icon already has a non-empty one. For example, an
        // icon first created with a null tooltip keeps none, even when a later instance supplies
        // "Ready".
        if (trayIcon.getToolTip() != null && !trayIcon.getToolTip().isEmpty()) {

            if (toolTip != null && !toolTip.isEmpty()) {
                trayIcon.setToolTip(toolTip);
            }
        }

        // Create a pop-up message
        log.info("displaying notification caption: {}, message: {}, type: {}",
            caption, message, type);
        trayIcon.displayMessage(caption, message, type);
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getToolTip() {
        return toolTip;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TrayIcon.MessageType getType() {
        return type;
    }

    public void setType(TrayIcon.MessageType type) {
        this.type = type;
    }

    /**
     * Null until displayTray has run once on a platform that supports the tray.
     */
    public static TrayIcon getTrayIcon() {
        return trayIcon;
    }

}
