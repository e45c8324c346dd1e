/*
 * Describes one partition: start offset and length in bytes, a type code, and boot and recognized
 * flags. The percent of the device is set later by DeviceLayout.compute, which can do so because
 * setPercent is package-private. Size and offset helpers convert bytes to truncated KB or MB.
 * getFormatType names three known type codes and reports every other code as "OTRO".
 */
package com.renmetia.firmas.jni;

import java.math.BigInteger;

public final   class PartitionInfo {

    private BigInteger startOffset;

    /**
     * Package-private, so DeviceLayout reads it directly when it drops zero-length entries.
     */
    BigInteger  length;
    private int type;

    private boolean booteable;

    private boolean recognized;

    /**
     * Stays 0 until DeviceLayout.compute sets it.
     */
    private float  percent;

    public PartitionInfo(BigInteger startOffset, BigInteger length, int type, boolean booteable,boolean recognized) {
        this.startOffset = startOffset;
        this.length = length;
        this.type = type;
        this.booteable = booteable;
        this.recognized = recognized;
    }

    public BigInteger getStartOffset() {
        return startOffset;
    }

    public BigInteger getLength() {
        return length;
    }


    /**
     * Truncates twice. For example, 5,000,000 bytes gives 4882 KB, which gives 4 MB.
     */
    public long getSizeMB() {
        return length.divide(new BigInteger("1024")).longValue()/1024;
    }

    public long getSizeKB() {
        return length.divide(new BigInteger("1024")).longValue();
    }

    public long getStartOffSetMB() {
        return startOffset.divide(new BigInteger("1024")).longValue()/1024;
    }

    public long getStartOffSetKB() {
        return startOffset.divide(new BigInteger("1024")).longValue();
    }

    public int getType() {
        return type;
    }

    void setPercent(float percent) {
        this.percent = percent;
    }

    public float getPercent() {
        return this.percent ;
    }

    public String getFormatType() {
        String res = "";
        switch (type) {
            case 6:res = "FAT-32";
                break;
            case 7:res = "NTFS";
                break;
            case 94:res = "ANFP11";
                break;
            default:
                res = "OTRO";
                break;
        }
        return res;
    }

    public boolean isBooteable() {
        return booteable;
    }

    public boolean isRecognized() {
        return recognized;
    }

    @Override
    public String toString() {
        // For example, a partition at 1 MB holding a third of the disk prints "33.333% | Start:1
        // MB, Size:... MB, boot:false, NTFS".
        return getPercent() + "% | Start:" + getStartOffSetMB() + " MB, Size:"+ getSizeMB() + " MB, boot:"+  booteable +", " + getFormatType();
    }
}
