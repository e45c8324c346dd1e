package com.renmetia.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.io.IOUtils;

/**
 * Reproduccion de sonido en formato WAV, aceptando ser llamado multiples veces sin solaparse, y siendo no bloqueante
 *
 */
public class Sound {

    private final static Logger log = Logger.getLogger(Sound.class);

    /**
     * Contenido del audio
     */
    byte[] audioContent = null;

    /**
     * Clip de audio unico
     */
    private Clip clip;

    /**
     * Cantidad de ordenes de reproduccion
     */
    private AtomicInteger orders = new AtomicInteger();

    /**
     * Crea un sonido a partir de un archivo o a partir de un recurso. El sonido es leido completamente en un arreglo de bytes.
     *
     * @param fileName path del archivo o recurso
     * @param resource true si es recurso
     * @throws IOException si hay problemas obteniendo el sonido
     */
    public Sound(String fileName, boolean resource) throws IOException {
        // The whole file or resource is read into memory once, and every queued play reuses these
        // bytes.
        InputStream stream = getStream(fileName, resource);
        audioContent = IOUtils.toByteArray(stream);
    }

    /**
     * Reproduce el sonido; si hay otras ordenes en curso queda encolado
     */
    public void playSound() {
        playSound(false);
    }

    /**
     * Reproduce el sonido. Solo se llama a play cuando no hay ordenes.
     * 
     * @param forced true forza a que reproduzca el sonido, aunque haya ordenes pendientes
     */
    public void playSound(boolean forced) {
        try {
            boolean play = false;
            // Check and increment share one lock, so two concurrent callers cannot both see zero
            // and both start the clip.
            synchronized (orders) {
                if (forced || orders.get() == 0)
                    play = true;
                // Forced calls are the replays from the STOP listener. They must not count as new
                // orders, or the count would never reach zero.
                if (!forced) {
                    orders.incrementAndGet();
                }
            }
            // Only a call that found no pending orders, or a forced replay, starts the clip; other
            // calls only add to the count.
            if (play) {
                Clip clip = getClip();
                clip.start();
            }
        } catch (UnsupportedAudioFileException | IOException | LineUnavailableException e) {
            log.error(e);
        }
    }

    private Clip getClip() throws UnsupportedAudioFileException, IOException, LineUnavailableException {
        // Built on first play and reused afterwards, so the listener below is registered only
        // once.
        if (clip == null) {
            AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(audioContent));
            AudioFormat format = getAudioFormat(stream);
            // Buffer size is frame count times frame size, e.g. 44100 frames of 4 bytes gives
            // 176400.
            DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat(), ((int) stream.getFrameLength() * format.getFrameSize()));
            clip = (Clip) AudioSystem.getLine(info);
            clip.open(stream);
            clip.addLineListener(new LineListener() {

                @Override
                public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP) {
                        synchronized (Sound.this) {
                            try {
                                // A clip stopped at its end would otherwise restart there and play
                                // nothing.
                                Sound.this.getClip().setFramePosition(0);// reset para poder repetir
                                boolean play = false;
                                synchronized (orders) {
                                    // Decrements for the playback that just ended. Example: three
                                    // calls while idle set the count to 3 and start one play. Each
                                    // STOP lowers it to 2, 1 and 0, replaying after the first two,
                                    // so the sound plays three times in sequence.
                                    if (orders.decrementAndGet() > 0) {
                                        play = true;
                                    }
                                }
                                // forced=true replays without incrementing the count again.
                                if (play) {
                                    Sound.this.playSound(true);
                                }
                            } catch (UnsupportedAudioFileException | IOException | LineUnavailableException e) {
                                log.error(e);
                            }
                        }
                    }
                }
            });
        }
        return clip;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // The ten submissions are counted as orders, so they play one after another rather than
        // overlapping; the JVM exits after 15 seconds.
        ExecutorService executor = Executors.newFixedThreadPool(100);
        Sound sound = new Sound("/sounds/tecladoTerminate.wav", true);
        for (int i = 0; i < 10; i++) {
            executor.execute(() -> sound.playSound());
        }
        TimeUnit.SECONDS.sleep(15);
        System.exit(0);
        sound.playSound();
        sound.playSound();
        File file = new File("C:\\Torrent\\wav", "Aviso5.wav");
        System.out.println(file.exists());
        playSound(file.getCanonicalPath(), false);
        String res = "sounds/Aviso5.wav";
        playSound(res, true);
        System.out.println("hola concha");
    }

    /**
     * Reproduce el sonido de una archivo de sonido o de un recurso
     * 
     * @param fileName nombre del archivo
     * @param resource true si es un recurso, false si es un archivo
     * @return clip instanciado con el audio o null si no existe
     */
    public static Clip playSound(String fileName, boolean resource) {
        // Independent of the queue: each call opens a new clip, so calls may overlap. Null means
        // the source is missing or could not be opened.
        Clip clip = createClip(fileName, resource);
        if (clip != null)
            clip.start();
        return clip;
    }

    /**
     * Crea un clip a partir de un archivo o de un recurso
     * 
     * @param fileName nombre del archivo o recurso
     * @param resource true si es un recurso, false si es un archivo
     * @return o clip
     */
    public static Clip createClip(String fileName, boolean resource) {
        // The class loader checks the name as given, while opening prepends "/" for
        // Class.getResourceAsStream. Both resolve from the classpath root, so fileName must not
        // start with "/".
        if (resource && Sound.class.getClassLoader().getResourceAsStream(fileName) == null)
            return null;
        if (!resource && !new File(fileName).exists())
            return null;
        try {
            AudioInputStream stream = getAudioStream(resource ? "/" + fileName : fileName, resource);
            AudioFormat format = getAudioFormat(stream);
            DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat(), ((int) stream.getFrameLength() * format.getFrameSize()));
            Clip clip = (Clip) AudioSystem.getLine(info);
            clip.open(stream);
            return clip;
        } catch (UnsupportedAudioFileException | LineUnavailableException | IOException e) {
            log.error(e);
        }
        return null;
    }

    private static AudioFormat getAudioFormat(AudioInputStream stream) {
        AudioFormat format = stream.getFormat();
        return format;
    }

    private static AudioInputStream getAudioStream(String fileName, boolean resource) throws UnsupportedAudioFileException, IOException {
        InputStream in = getStream(fileName, resource);
        AudioInputStream stream = AudioSystem.getAudioInputStream(in);
        return stream;
    }

    /**
     * Through Class.getResourceAsStream, a name without a leading "/" resolves relative to this
     * class's package.
     */
    private static InputStream getStream(String fileName, boolean resource) throws FileNotFoundException {
        InputStream in = null;
        if (resource) {
            in = Sound.class.getResourceAsStream(fileName);
            in = new BufferedInputStream(in);
        } else {
            // A missing file throws FileNotFoundException.
            FileInputStream fin = new FileInputStream(new File(fileName));
            in = new BufferedInputStream(fin);
        }
        return in;
    }

}
