/*
 * Collects a disk's partition entries, given as decimal strings for offset and length, together
 * with the total device size. compute then drops zero-length entries and gives each remaining
 * partition its share of the total as a percentage. setTotalSize must be called before compute,
 * which divides by that total.
 */
package com.renmetia.firmas.jni;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class DeviceLayout {


    /**
     * -1 until set. compute uses it as an upper bound on how many entries to check for zero
     * length, then replaces it with the number of entries kept.
     */
    private int partitionCount = -1;
    private String signature = null;

    List<PartitionInfo> partitions = new ArrayList<>();

    private BigInteger totalSize;

    public void setPartitionCount(int partitionCount) {
        this.partitionCount = partitionCount;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }


    /**
     * Offset and length must be decimal integer strings; anything else makes the BigInteger
     * constructor throw NumberFormatException.
     */
    public void addPartition(String startOffSet, String length, int type, boolean booteable, boolean recognized) {
        partitions.add(new PartitionInfo(new BigInteger(startOffSet), new BigInteger(length), type, booteable, recognized));
    }

    public int getPartitionCount() {
        return partitionCount;
    }


    public List<PartitionInfo> getPartitions() {
        return partitions;
    }

    public String getSignature() {
        return signature;
    }

    public void compute() {


        // After a removal, i-- makes the loop test the element that moved into the freed index.
        // For example, with count 4 and lengths [A, 0, B, C], index 1 is removed and index 1 is
        // tested again, now holding B. With the default count of -1, nothing is removed.
        for(int i=0; i<partitions.size() && i<partitionCount; i++) {

            if(partitions.get(i).length.toString().equals("0")) {
                partitions.remove(i--);
            }
        }

        for(PartitionInfo p : partitions) {

            // Percent is length times 100 over the total, rounded half-up to 3 decimals. For
            // example, 1 byte of 3 gives 33.333. A zero total throws ArithmeticException.
            BigDecimal r = new BigDecimal(p.getLength()).multiply(new BigDecimal("100"))
                    .divide(new BigDecimal(totalSize), 3, RoundingMode.HALF_UP);

            p.setPercent(Float.valueOf(r.toString()));

        }
        partitionCount = partitions.size();
    }

    public void setTotalSize(BigInteger totalByteSize) {
        this.totalSize = totalByteSize;
    }
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Size: "+totalSize+" bytes");
        sb.append("\n");

        int i=1;
        for(PartitionInfo p : partitions) {

            sb.append("Part "+ i++ + ": "+ p +"\n");

        }
        return sb.toString();
    }
}
