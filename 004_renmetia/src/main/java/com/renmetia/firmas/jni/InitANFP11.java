/*
 * Connects through JNI to a native library that reads and rewrites the partitions of USB devices
 * by slot, and adds Windows command-line steps run through cmd: NTFS formatting with format.com
 * and checking with chkdsk. The static initializer loads the native libraries, then creates the
 * single instance that get() returns. formatSlot chains the native repartition, an NTFS quick
 * format and a disk check, with fixed pauses between them and logging of drive size and layout
 * before and after. main is an interactive driver that calls these operations, reformats every
 * device, and then initializes the tokens through PKCS#11.
 */
package com.renmetia.firmas.jni;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.PKCS11ModuleFactory;
import com.renmetia.cryptotoken.tkmanager.PKCS11Type;
import com.renmetia.cryptotoken.tkmanager.TKManagerFactory;
import com.renmetia.cryptotoken.tkmanager.token.ANFToken;
import com.renmetia.cryptotoken.tkmanager.token.ANFTokenFactory;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;
import com.renmetia.pkcs11.jna.P11Manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class InitANFP11 {

    private static final Logger log = Logger.getLogger(InitANFP11.class);

    /**
     * A base name for System.loadLibrary, which maps it to the platform's library file name and
     * searches java.library.path.
     */
    private static String PKCS11_FILENAME = "PKCS11Libs/anfp11/initANFP11";

    static  {
        // The libraries are loaded in this order, before the JNI library itself. If any one is
        // missing, UnsatisfiedLinkError is thrown and class initialization fails.
        System.loadLibrary("PKCS11Libs/anfp11/msvcr71");
        System.loadLibrary("PKCS11Libs/anfp11/msvcr120d");
        System.loadLibrary("PKCS11Libs/anfp11/msvcp120d");
        System.loadLibrary("PKCS11Libs/anfp11/libeay32");
        System.loadLibrary("PKCS11Libs/anfp11/anfpkcs11");
        System.loadLibrary(PKCS11_FILENAME);
        // The instance is created only after every library has loaded, so the natives are bound
        // before get() can return it.
        inst = new InitANFP11();
    }

    /**
     * Returns the native unit string, or null when the native side finds none.
     */
    public  String getSlotUnit(long slot) {

        String usbUnit = getUSBUnit(slot);

        if(usbUnit != null) {
            return usbUnit;
        }
        return null;
    }

    public   native  String swapPartitions(long slot);

    /**
     * Logs the drive's total space before the native swap and again 5 seconds after it. The native
     * result is only logged, and the method always returns null.
     */
    public  String swapPartitionsVerified(long slot) {
        String unit = getSlotUnit(slot);
        if (unit != null) {
            File usb = new File(unit);
            // File.getTotalSpace returns 0 when the path names no partition. Integer division
            // truncates, so 8,053,063,680 bytes gives 7680 MB.
            long size = usb.getTotalSpace() / (1024 * 1024);
            log.info("antes de intercambiar las particiones del slot " + slot + ", la unidad es "
                + unit + ", y el tamano de la unidad es " + size + " MB");

            String swapPartitions = swapPartitions(slot);
            log.info("swapPartitions returns " + swapPartitions);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            usb = new File(unit);
            size = usb.getTotalSpace() / (1024 * 1024);
            log.info("justo despues de intercambiar las particiones del slot " + slot + ", la unidad es "
                + unit + ", y el tamano de la unidad es " + size + " MB");
        } else {
            log.info("no se pudo obtener la unidad del slot "
                + slot + " al cambiar las particiones");
        }
        return null;
    }

    private   native String getUSBUnit(long slot);

    public   native boolean isAdmin();

    private   native boolean format(long anfDevice,int percentSize1, int percentSize2);
    public   native int getDeviceCount();

    private   native boolean formatALL(int percentSize1, int percentSize2);

    public  native int[] getDefaultPercents(long slot);

    public   native int[] getMinPercents(long slot);

    public   native int[] calculatePercents(long slot, int percentTotal, int percentSmall);

    private native String getTotalSize(long slot);

    private native DeviceLayout getLayout(long slot);

    public native boolean updateMBR(long slot);

    /**
     * The native layout has no total size, so it is filled from getTotalByteSize before compute.
     * If that total is null, compute cannot divide and throws.
     */
    public DeviceLayout getDeviceLayout(long slot) {



        DeviceLayout layout = getLayout(slot);

        if(layout != null) {
            layout.setTotalSize(getTotalByteSize(slot));
            layout.compute();
            return layout;
        }
        return null;
    }

    public BigInteger getTotalByteSize(long slot) {

        String totalSize = getTotalSize(slot);

        if(totalSize != null) {
            return new BigInteger(totalSize);

        }
        return null;
    }

    /**
     * The native total is a decimal byte string, and division truncates. For example, "1048577"
     * gives 1024 KB; a null total gives -1.
     */
    public long getTotalKBSize(long slot) {

        String totalSize = getTotalSize(slot);

        if(totalSize != null) {
            long kb = new BigInteger(totalSize).divide(new BigInteger("1024")).longValue();
            return kb;
        }
        return -1;
    }

    /**
     * Returns -1 both when the size is unknown and when it is under 1 KB. For example, 3,000,000
     * bytes gives 2929 KB, which gives 2 MB.
     */
    public long getTotalMBSize(long slot) {

        long kb = getTotalKBSize(slot);

        if(kb > 0) {
            return kb/1024;
        }
        return -1;
    }

    /**
     * The steps run in order: native repartition, a 5-second pause, NTFS quick format, 30 seconds,
     * chkdsk, 30 seconds, then the after-state is logged. The steps after repartitioning run only
     * when the native format reports success.
     */
    public  boolean formatSlot(int slot, int percentSize1, int percentSize2) {

        log.info("formateando slot " + slot
            + "con porcientos " + percentSize1  + " " + percentSize2);

        // The before-state is logged only when the slot resolves to a unit. The native format runs
        // either way.
        String unit = getSlotUnit(slot);
        if (unit != null) {
            File usb = new File(unit);
            long size = usb.getTotalSpace() / (1024 * 1024);
            log.info("antes de formatear el slot " + slot + ", la unidad es "
                + unit + ", y el tamano de la unidad es " + size + " MB");
            DeviceLayout layout = getDeviceLayout(slot);
            log.info("DeviceLayout antes de formatear:\n" + layout);
        }



        boolean format = format(slot, percentSize1, percentSize2);
        log.info("el formato es " + format);

        if (format) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DeviceLayout layout = getDeviceLayout(slot);
            log.info("DeviceLayout antes de formatear con NTFS:\n" + layout);



            log.info("formateando la particion con NTFS");

            // doFormat resolves the slot's unit again by itself.
            boolean doFormat = doFormat(slot);

            log.info("resultado de formatear la particion con NTFS: " + doFormat);

            try {
                Thread.sleep(1000 * 30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            log.info("corrigiendo errores en particion 1");
            // The check result is not used. The return value of formatSlot reflects only the
            // native format.
            checkFixDisk(slot);
            try {
                Thread.sleep(1000 * 30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            unit = getSlotUnit(slot);
            if (unit != null) {
                File usb = new File(unit);
                long size = usb.getTotalSpace() / (1024 * 1024);
                log.info("despues de formatear el slot " + slot + ", la unidad es "
                    + unit + ", y el tamano de la unidad es " + size + " MB");

                layout = getDeviceLayout(slot);
                log.info("DeviceLayout despues de formatear:\n" + layout);
            }

            log.info("formato completado");
        }

        return format;
    }

    public  boolean checkFixDisk(int slot) {
        String unit = getSlotUnit(slot);
        return checkFixDisk(unit);
    }

    /**
     * Separators are stripped from the unit, so "E:\" becomes "E:". The chkdsk switches ask it to
     * fix errors and dismount the volume first. Exit code 0 gives true; any Throwable is logged
     * and gives false.
     */
    public  boolean checkFixDisk(String unit) {
        if (unit != null) {
            try {


                Process proc = Runtime.getRuntime()
                    .exec(String.format("cmd /c Chkdsk %s /F /X /I /C", unit.replace(File.separator, "")));
                // Each pass waits up to one minute, then logs only the stdout bytes already
                // available, without blocking. Since counter is compared before it is incremented,
                // the give-up test first succeeds on the 17th pass.
                int counter = 0;
                while (true) {
                    if (!(proc != null && proc.isAlive())) break;
                    proc.waitFor(1, TimeUnit.MINUTES);
                    log.info("***********VISTA DE SALIDA DE CHECKDSK***************");
                    InputStream stream = proc.getInputStream();
                    int available = stream.available();
                    byte[] arr = new byte[available];
                    stream.read(arr, 0, available);
                    String error = new String(arr);
                    log.info(error);
                    log.info("***********FIN VISTA DE SALIDA DE CHECKDSK***************");
                    // give up after about 16 minutes if chkdsk still runs
                    if (counter++ > 15 && proc.isAlive()) {
                        log.info("Chkdsk destroying");
                        proc.destroy();
                        return false;
                    }
                }
                log.info("Chkdsk returns " + proc.exitValue());

                return proc.exitValue() == 0;
            } catch (Throwable e) {
                log.error(e);
            }
        }
        return false;
    }

    public  boolean formatSlot(int slot) {
        boolean format = formatSlot(slot, 0, 0);
        return format;
    }

    /**
     * Calls the native format with 100 and 0 directly, with no NTFS format, disk check or logging.
     */
    public  boolean removeFormat(int slot) {
        boolean format = format(slot, 100, 0);
        return format;
    }

    public  boolean doFormat(int slot) {
        String unit = getSlotUnit(slot);
        return doFormat(unit);
    }

    /**
     * format.com does a quick NTFS format with a fixed volume label, dismounting the volume first.
     * waitFor has no timeout. stdout is read only after exit, and only the bytes then available.
     * Exit code 0 gives true.
     */
    public static boolean doFormat(String unit) {
        if (unit != null) {
            try {

                Process proc = Runtime.getRuntime()
                    .exec(String.format("cmd /c format.com %s /BACKUP /FS:NTFS /Q /X /V:eSign-ANF-AC", unit.replace(File.separator, "")));
                proc.waitFor();
                InputStream stream = proc.getInputStream();
                int available = stream.available();
                byte[] arr = new byte[available];
                stream.read(arr, 0, available);
                String error = new String(arr);
                System.out.println(error);
                return (proc.exitValue() == 0);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //Singleton

    private InitANFP11() {

    }
    public   native int getANFP11TokenCount();

    private static InitANFP11 inst ;


    /**
     * Returns the instance built in the static initializer.
     */
    public static InitANFP11 get() {
        return inst;
    }

    /**
     * If isAdmin is true, it unformats and reformats slot 0 and exits. Otherwise it runs a series
     * of native and command calls on slot 0, formats all devices at 40/40, and then keeps asking
     * for new percentages.
     */
    public static void main(String[] args){
        InitANFP11 initAnfp11 = new InitANFP11();
        boolean admin = initAnfp11.isAdmin();
        if(admin) {
            boolean removeFormat = initAnfp11.removeFormat(0);
            System.out.println(removeFormat);
            boolean formatSlot = initAnfp11.formatSlot(0);
            System.out.println(formatSlot);
            System.exit(0);;
        }
        System.out.println("ANFP11 FORMAT");
        // The spinner starts at 90, allows 1 to 99 in steps of 1, and is reused for both prompts,
        // so the second prompt opens at the first answer.
        JSpinner spin = new JSpinner(new SpinnerNumberModel(90,1,99,1));
        JFrame f = KeyBoardHandler.getFrame();
        try {
            try {
                boolean updateMBR = initAnfp11.updateMBR(0);

                System.out.println(updateMBR);
                initAnfp11.swapPartitions(0);
                DeviceLayout layout = initAnfp11.getDeviceLayout(0);
                System.out.println(layout);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            int anfp11TokenCount = initAnfp11.getANFP11TokenCount();
            System.out.println(anfp11TokenCount);
            initAnfp11.removeFormat(0);
            initAnfp11.doFormat(0);
            initAnfp11.isAdmin();
            try {
                initAnfp11.calculatePercents(0, 70, 12);

                initAnfp11.getTotalSize(0);
                initAnfp11.getTotalKBSize(0);
                initAnfp11.getTotalMBSize(0);

                int[] res = initAnfp11.getMinPercents(0);
                initAnfp11.getDefaultPercents(0);

                System.out.println(String.format("%d %d %d", new Object[]{res}));

            } catch (Throwable e) {
                e.printStackTrace();
            }

            initAnfp11.swapPartitions(0);

            initAnfp11.getSlotUnit(0);

            initAnfp11.formatExe(0);
            int[] percents = {40};
            int[] percents2 = {40};

            for(int i=0; i<percents.length; i++) {
                int percent = percents[i];
                int percent2 = percents2[i];
                format(initAnfp11, percent, percent2);
            }

            // Any answer other than YES (0) returns, which runs the finally block: the frame is
            // disposed and the JVM exits.
            while (true) {
                int res = JOptionPane.showConfirmDialog(f, "Desea formatear otra vez?", "Hey dime!", JOptionPane.YES_NO_OPTION,JOptionPane.YES_NO_OPTION);
                if(res != 0) return;
                int percent = 0;
                // The spinner minimum is 1, so a confirmed value is never 0 and this loop runs
                // once.
                while(percent == 0) {
                    res = JOptionPane.showConfirmDialog(f, spin, "Ahora dime: que porciento?",
                        JOptionPane.OK_CANCEL_OPTION,JOptionPane.YES_NO_OPTION);
                    if(res != 0) return;
                    percent = (int)spin.getValue();
                }

                int percent2 = 0;

                while(percent2 == 0) {
                    res = JOptionPane.showConfirmDialog(f, spin, "Ahora dime: que porciento 2?",
                        JOptionPane.OK_CANCEL_OPTION,JOptionPane.YES_NO_OPTION);
                    if(res != 0) return;
                    percent2 = (int)spin.getValue();
                }

                if(percent > 0 && percent2 > 0) {
                    format(initAnfp11, percent, percent2);
                }

            }
        } finally {
            f.dispose();
            System.exit(0);
        }
    }

    /**
     * Runs the verified swap on slot 0 ten times, then exits the JVM.
     */
    private static void testSwap() {
        long slot = 0;
        for(int i=0; i<10; i++) {
            InitANFP11.get().swapPartitionsVerified(slot);
        }
        log.info("System.exit(0); en testSwap");
        System.exit(0);
    }

    /**
     * Formats devices 0 to count-1, waits 5 seconds, then initializes every connected token
     * through PKCS#11 with PINs and label taken from its token object. Errors during
     * initialization are logged.
     */
    private static void format(InitANFP11 initAnfp11, int percent, int percent2) {
        System.out.println("\n\n\n*********COMENZANDO FORMATO ANFP11*************");
            int devs = initAnfp11.getDeviceCount();
            int tokens = initAnfp11.getANFP11TokenCount();
            System.out.println("Dispositivos USB conectados: " + devs);
            System.out.println("Tokens ANFP11 conectados: " + tokens);
            System.out.println();
            System.out.println("formateando con porciento: " + percent + " " + percent2);
            // Device indices are passed directly as slot numbers.
            for (int i = 0; i < devs; i++) {
                System.out.println("Formateando dispositivo " + i);
                boolean format = initAnfp11.formatSlot(i, percent, percent2);
                System.out.println("formateo devuelve: " + format);
                log.info(Boolean.valueOf(format));
            }
            if(devs > 0) {
                System.out.println("preparandose para inicializar los tokens ANFP11...");
                System.out.println("esperando 5 segundos");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    log.error(e);
                }
                try {
                    CK_TOKEN_INFO[] tokenInfos = TKManagerFactory.getTokenInfos(PKCS11Type.ANFP11);
                    System.out.println("cantidad de tokens ANFP11 conectados: " + tokenInfos.length);
                    for (int i = 0; i < tokenInfos.length; i++) {


                        System.out.println("Inicializando el token " + i);
                        P11Manager p11 = PKCS11ModuleFactory.getP11(PKCS11Type.ANFP11);
                        // The same index i selects both the token info and the slot that initToken
                        // targets.
                        ANFToken token = ANFTokenFactory.getToken(PKCS11Type.ANFP11, p11.getTokenInfo(i), i);
                        p11.initToken(i, token.getPINManufacturer(), token.getPINSOManufacturer(),
                            token.getPINSODefault(), token.getLabelToken());
                        System.out.println();
                    }

                } catch (Throwable e) {
                    log.error(e);
                }
            }

    }



    /**
     * Runs format-anfp11.exe, resolved against the working directory, with the slot as its only
     * argument. A missing file gives false.
     */
    public boolean formatExe(int slot) {


        try {
            File exe = new File("PKCS11Libs/anfp11", "format-anfp11.exe").getCanonicalFile();

            if(!exe.exists()) {
                return false;
            }
            Process proc = Runtime.getRuntime()
                .exec(exe.getCanonicalPath() + " " + slot);
            proc.waitFor();
            InputStream stream = proc.getInputStream();
            int available = stream.available();
            byte[] arr = new byte[available];
            stream.read(arr, 0, available);
            String out = new String(arr);
            System.out.println(out);

            InputStream errStream = proc.getErrorStream();
            int errAvailable = errStream.available();
            byte[] errArr = new byte[errAvailable];
            errStream.read(errArr, 0, errAvailable);
            String errOut = new String(errArr);
            System.out.println(errOut);

            // Success means the process wrote no stderr that was available after exit; the exit
            // code is not checked.
            return errOut.equals("");

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

}
